/*
 * Runs at every process start and makes sure a device identifier string is stored under the
 * "uuid_key" preference. Once a non-empty value is stored, it is never replaced. When none exists,
 * the code builds a name-based UUID from ANDROID_ID. If that fails, it uses the telephony device
 * id, but only with READ_PHONE_STATE granted, and otherwise falls back to a random UUID.
 */
package kr.or.galtavik.ksiflms.view;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.log.LogHelper;

import common.util.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 해당 어플리케이션의 초기화 작업 수행 클래스입니다.
 */
public class AppInit extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Context context     = getApplicationContext();
        String uuidKey      = "uuid_key";
        String uuidVal      = AppUtils.getStringPreference(context, uuidKey, null);


        if (uuidVal == null || uuidVal.equals("")) {
            String androidId    = "";
            UUID uuid           = null;

            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // ANDROID_ID를 얻지 못한 경우 TELEPHONY SERVICE DEVICE ID 를 얻도록 하고 아주 특별하게 얻지 못하게 된 경우
            // Random 값갖도록 함.
            // "9774d56d682e549c"는 여러 기기에서 공통으로 내려오는 고정 ANDROID_ID 값이므로 제외함.
            try {
                if( androidId != null && !"9774d56d682e549c".equals(androidId)) {
                    // nameUUIDFromBytes is deterministic, so the same ANDROID_ID bytes always give
                    // the same UUID string.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                }
                else{
                    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        final String deviceid = tm.getDeviceId();
                        if( deviceid != null ) {
                            uuid = UUID.nameUUIDFromBytes(deviceid.getBytes("utf8"));
                        }
                        else {
                            // A random UUID differs on every call, so it stays stable only because
                            // it is stored and never generated again.
                            uuid = UUID.randomUUID();
                        }
                    }
                    else{
                        uuid = UUID.randomUUID();
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                LogHelper.warn(e.getMessage());
            }

            AppUtils.putStringPreference(context, uuidKey, (uuid == null ? null : uuid.toString()), null);
        }
    }
}
