/*
 * Checks under Robolectric that LogHelper writes under the APPLOG tag at the matching priority,
 * prefixes each line with the calling class and method, and adds nothing after the marker when the
 * message is null.
 */
package app.log;

import static org.junit.Assert.*;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {
    @Test
    public void linesAreTaggedAndNameTheCaller() {
        LogHelper.debug("hello");
        LogHelper.warn(null);
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("APPLOG");
        assertEquals(Log.DEBUG, lines.get(0).type);
        assertEquals("[LogHelperTest.linesAreTaggedAndNameTheCaller] >>> hello", lines.get(0).msg);
        assertEquals(Log.WARN, lines.get(1).type);
        assertEquals("[LogHelperTest.linesAreTaggedAndNameTheCaller] <<<", lines.get(1).msg);
    }
}
