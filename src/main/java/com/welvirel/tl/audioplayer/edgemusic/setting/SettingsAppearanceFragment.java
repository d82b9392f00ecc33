package com.welvirel.tl.audioplayer.edgemusic.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.welvirel.tl.audioplayer.edgemusic.R;

/**
 * The appearance settings screen that the drawer opens: the startup screen, stored in the default
 * shared preferences where MainActivity reads it.
 */
public class SettingsAppearanceFragment extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_appearance);
    }
}
