/*
 * Shows an incoming push message as a modal dialog over the lock screen, turning the screen on if
 * needed. The dialog text joins the "title" and "message" extras with a blank line between them.
 * Confirm opens ActWebView on the "url" extra, or MainActivity when there is no url. Both buttons
 * finish this activity, so it never stays behind the screen it opens.
 */
package kr.or.galtavik.ksiflms.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import common.text.StringUtils;

import kr.or.galtavik.ksiflms.R;

public class ActPush extends Activity {

    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.context = this;
        super.onCreate(savedInstanceState);

        //액티비티를 타이틀바없이 표시
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the dialog appear over the keyguard and turn the screen on while the
        // device is locked, and they keep the screen on while it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        final String title  = getIntent().getStringExtra("title");
        final String msg    = getIntent().getStringExtra("message");
        final String url    = getIntent().getStringExtra("url");

        DialogInterface.OnClickListener listener_ok = new DialogInterface.OnClickListener() {
            public Intent intent;
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only a null url selects MainActivity; an empty string still opens ActWebView
                // with that empty url.
                if(url != null) {
                    intent = new Intent(context, ActWebView.class);
                    // With CLEAR_TOP and SINGLE_TOP, a running ActWebView is reused and receives
                    // the new url through onNewIntent instead of a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("url", url);
                } else {
                    intent = new Intent(ActPush.this, MainActivity.class);
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                }
                startActivity(intent);
                finish();
            }
        };

        DialogInterface.OnClickListener listener_cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        };

        String message = StringUtils.concat( title, "\n\n", msg );

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_name);
        dialog.setIcon(R.mipmap.ic_launcher);
        dialog.setMessage(message);
        // Because the dialog is not cancelable, back or an outside tap cannot close it, and only
        // the two buttons end the activity.
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.confirm, listener_ok);
        dialog.setNegativeButton(R.string.cancel, listener_cancel);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
