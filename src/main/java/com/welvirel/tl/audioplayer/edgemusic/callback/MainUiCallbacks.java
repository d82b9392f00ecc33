package com.welvirel.tl.audioplayer.edgemusic.callback;

/**
 * What the main screen offers its pages.
 */
public interface MainUiCallbacks {

    /** The library's data changed. */
    void onDataRefreshed();

    /** Brings the bottom bar (the shuffle button) back into view. */
    void showBottomBar();
}
