/*
 * Sets up the themed toolbar with an up arrow and the settings title, then places the preferences
 * fragment into settingsFrame.
 */
package org.calrovio;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

/**
 * Hosts SettingsFragment below the toolbar.
 */
public class SettingsActivity extends DTBCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so that views inflate with it.
        DTBApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DTBApplication.applyToolbarFont(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.action_settings));
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsFrame, new SettingsFragment()).commit();
        }
    }
}
