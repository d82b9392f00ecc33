package com.welvirel.tl.audioplayer.edgemusic.nowPlaying;

import android.support.v7.app.AppCompatActivity;

/**
 * The now-playing screen that SetNowStyleActivity returns to (registered; nothing more yet).
 */
public class NowPlayingActivity extends AppCompatActivity {
}
