package com.welvirel.tl.audioplayer.edgemusic.equalizer;

import android.support.v7.app.AppCompatActivity;

/**
 * The equalizer screen that the drawer opens (registered; nothing more yet).
 */
public class EqualizerActivity extends AppCompatActivity {
}
