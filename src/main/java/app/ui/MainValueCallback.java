/*
 * Value callback that only writes each received value to the debug log; the activity passed to the
 * constructor is not stored.
 */
package app.ui;

import android.webkit.ValueCallback;

import app.log.LogHelper;

import kr.or.galtavik.ksiflms.view.MainActivity;

public class MainValueCallback implements ValueCallback {

    public MainValueCallback(MainActivity activity) {
    }

    @Override
    public void onReceiveValue(Object o) {
        LogHelper.debug("ActMain onReceiveValue :" + o);
    }
}
