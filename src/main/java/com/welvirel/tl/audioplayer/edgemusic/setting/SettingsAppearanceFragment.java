package com.welvirel.tl.audioplayer.edgemusic.setting;

import android.support.v7.app.AppCompatActivity;

/**
 * The appearance settings screen that the drawer opens (registered; nothing more yet).
 */
public class SettingsAppearanceFragment extends AppCompatActivity {
}
