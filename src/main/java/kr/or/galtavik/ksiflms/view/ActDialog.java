/*
 * Shows one message dialog with the launching intent's "msg" extra as soon as the activity is
 * created. The DialogDismissListener built from this activity decides what happens once the dialog
 * is dismissed.
 */
package kr.or.galtavik.ksiflms.view;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;

import app.log.LogHelper;
import app.ui.DialogDismissListener;

import common.util.AppUtils;

/**
 * 다이얼로그 액티비티입니다.
 */
public class ActDialog extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String msg = getIntent().getStringExtra("msg");

        LogHelper.debug("msg :" + msg);

        AppUtils.showMessageDialog(this, msg, new DialogDismissListener(this), false, false );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.debug("onDestroy");
    }
}
