package com.welvirel.tl.audioplayer.edgemusic.songCutter.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * The ringtone cutter's song list that the drawer opens (registered; nothing more yet).
 */
public class RingdroidSelectActivity extends AppCompatActivity {
}
