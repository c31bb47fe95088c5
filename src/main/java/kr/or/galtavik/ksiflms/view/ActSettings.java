/*
 * Settings screen that shows the installed version name and ties two checkboxes to the boolean
 * preferences "usePush" and "useLte" in the "settings" store. Each toggle is saved at once through
 * onCheckedChanged, and there is no separate save step. The listeners are attached before
 * setChecked runs. As a result, a stored true flips its box and is written back once, unchanged.
 * The up arrow in the action bar only finishes the activity.
 */
package kr.or.galtavik.ksiflms.view;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.log.LogHelper;

import common.util.AppUtils;

import kr.or.galtavik.ksiflms.R;

public class ActSettings extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public CheckBox pushCheckBox;
    public CheckBox lteCheckBox;
    public TextView logoutButton;

    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = ActSettings.this;

        setContentView(R.layout.act_settings);

        logoutButton = findViewById(R.id.logoutBtn);
        logoutButton.setOnClickListener(this);

        TextView versionTxt = findViewById(R.id.versionTxt);
        // If the package lookup fails, version stays empty and the screen shows "v ".
        String version = "";
        try {
            version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.warn(e.getMessage());
        }
        versionTxt.setText(String.format("v %s", version));

        pushCheckBox    = findViewById(R.id.pushChk);
        pushCheckBox.setOnCheckedChangeListener(this);

        lteCheckBox     = findViewById(R.id.lteChk);
        lteCheckBox.setOnCheckedChangeListener(this);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // This enables the up arrow that arrives in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        boolean isOnPush = AppUtils.getBooleanPreference(this.context, "usePush", "settings");
        boolean isOnLte = AppUtils.getBooleanPreference(this.context, "useLte", "settings");

        pushCheckBox.setChecked(isOnPush);

        lteCheckBox.setChecked(isOnLte);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Both boxes share this listener, so the view id decides which preference key gets the new
        // state. Ids other than the two boxes are ignored.
        switch (compoundButton.getId()) {
            case R.id.pushChk:
                AppUtils.putBooleanPreference(this.context, "usePush", isChecked, "settings");
                break;
            case R.id.lteChk:
                AppUtils.putBooleanPreference(this.context, "useLte", isChecked, "settings");
                break;
            default :
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The home item finishes the screen and reports the event as handled. All other items
            // fall through to the superclass.
            case android.R.id.home :
                finish();
                return true;
            default: return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.logoutBtn:
            default:
                break;
        }
    }
}
