package com.welvirel.tl.audioplayer.edgemusic.search;

import android.app.Activity;

/**
 * The search screen, opened from the main screen's menu and the playlist screen.
 */
public class SearchActivity extends Activity {
}
