package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;

/**
 * Settings screen with the debug logging switch. SettingsActivity shows its row only when the
 * app config allows debug logs.
 */
public class MoreSettingsActivity extends Activity {

    /**
     * The default SharedPreferences key DebugLog reads.
     */
    static final String DEBUG_LOGGING_KEY = "debugLogging";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_settings);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Switch debugSwitch = (Switch) findViewById(R.id.more_settings_debug_switch);
        debugSwitch.setChecked(prefs.getBoolean(DEBUG_LOGGING_KEY, false));
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(DEBUG_LOGGING_KEY, isChecked).apply();
                // DebugLog reads the preference only in enableDebug, so the change applies now.
                DebugLog.enableDebug(getApplicationContext(), AWContainerApp.appConfig);
            }
        });

        backButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MoreSettingsActivity.this.finish();
            }
        });
    }

    private ImageButton backButton() {
        return (ImageButton) findViewById(R.id.more_settings_back_button);
    }
}
