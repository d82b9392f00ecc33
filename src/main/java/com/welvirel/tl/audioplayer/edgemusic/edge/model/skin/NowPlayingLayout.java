/*
 * Stacks weights 1, 7, 0.8, 0.3, 1.5 and 0.5, so the cover row takes 7 of 11.1 shares. Gaps of 1
 * on each side narrow the cover to 6 of 8 shares of the width. The middle of the five controls is
 * drawn in the brighter BAR colour.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The now-playing screen in the skin preview: a large cover, the title, a seek bar and the
 * playback controls.
 */
public class NowPlayingLayout extends PreviewLayout {

    public NowPlayingLayout(Context context, AttributeSet attrs) {
        super(context, attrs, VERTICAL);
        block(this, 1, 0);
        LinearLayout cover = group(this, 7);
        block(cover, 1, 0);
        block(cover, 6, BAR);
        block(cover, 1, 0);
        block(this, 0.8f, ROW);
        block(this, 0.3f, BAR);
        LinearLayout controls = group(this, 1.5f);
        for (int i = 0; i < 5; i++)
            block(controls, 1, i == 2 ? BAR : ROW);
        block(this, 0.5f, 0);
    }
}
