/*
 * Checks how the application keeps a device id under uuid_key in the default preferences: created
 * on the first start, kept by later starts, and made as a name-based UUID from ANDROID_ID unless
 * ANDROID_ID equals the value the test treats as shared and broken, in which case a random UUID is
 * stored.
 */
package kr.or.galtavik.ksiflms;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kr.or.galtavik.ksiflms.view.AppInit;

@RunWith(RobolectricTestRunner.class)
public class AppInitTest {
    private final AppInit app = (AppInit) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void firstStartStoresADeviceIdThatLaterStartsKeep() {
        String uuid = prefs.getString("uuid_key", "");
        // Round-tripping through UUID.fromString proves the stored string is already a canonical
        // UUID, written when Robolectric created the application.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        app.onCreate();
        assertEquals(uuid, prefs.getString("uuid_key", ""));
    }

    @Test
    public void deviceIdComesFromAndroidIdUnlessItIsTheSharedBrokenOne() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c11d0e3b7aa");
        // Clearing the preferences makes the next onCreate behave like a first start.
        prefs.edit().clear().commit();
        app.onCreate();
        assertEquals(UUID.nameUUIDFromBytes("4f2a9c11d0e3b7aa".getBytes(StandardCharsets.UTF_8)).toString(), prefs.getString("uuid_key", ""));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        prefs.edit().clear().commit();
        app.onCreate();
        String random = prefs.getString("uuid_key", "");
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes(StandardCharsets.UTF_8)).toString(), random);
        // Version 4 marks a random UUID, unlike the version 3 id nameUUIDFromBytes produces.
        assertEquals(4, UUID.fromString(random).version());
    }
}
