/*
 * Subclasses build the whole sketch in their constructors with block and group. group nests a
 * container of the opposite orientation, and params gives each child its share through weight
 * alone. A colour of 0 makes a fully transparent block that serves as a spacer.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

/**
 * A sketch of one of the app's screens drawn over the skin preview: plain translucent blocks on a
 * transparent ground, so the chosen image shows through around them.
 */
abstract class PreviewLayout extends LinearLayout {
    /**
     * Both are white: BAR has alpha 0x66 and ROW has 0x33, so bars show brighter than rows.
     */
    static final int BAR = 0x66FFFFFF;
    static final int ROW = 0x33FFFFFF;

    PreviewLayout(Context context, AttributeSet attrs, int orientation) {
        super(context, attrs);
        setOrientation(orientation);
    }

    /** Adds a block of the given colour taking weight of the parent's length, with a small margin. */
    View block(LinearLayout parent, float weight, int color) {
        View view = new View(getContext());
        view.setBackgroundColor(color);
        parent.addView(view, params(parent, weight));
        return view;
    }

    /** Adds an empty row or column of the other orientation to fill with blocks. */
    LinearLayout group(LinearLayout parent, float weight) {
        LinearLayout group = new LinearLayout(getContext());
        // Flipping the orientation makes nested groups alternate between rows and columns.
        group.setOrientation(parent.getOrientation() == VERTICAL ? HORIZONTAL : VERTICAL);
        parent.addView(group, params(parent, weight));
        return group;
    }

    private LayoutParams params(LinearLayout parent, float weight) {
        boolean vertical = parent.getOrientation() == VERTICAL;
        // A zero size along the parent's axis lets weight alone set the share; for example,
        // weights 1 and 5 give a sixth and five sixths of the space left after margins.
        LayoutParams params = new LayoutParams(vertical ? LayoutParams.MATCH_PARENT : 0,
                vertical ? 0 : LayoutParams.MATCH_PARENT, weight);
        // Every block and group gets a 2dp margin on all sides, which leaves visible gaps between
        // neighbours and nested blocks.
        int margin = ImageUtils.dpToPx(getContext(), 2);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}
