/*
 * Shows the thin swipe strip on one screen edge, chosen by the stored SET_EDGE_DIRECTION, and
 * tints it with the stored SET_EDGE_COLOR. Every constructor runs the same setup. It inflates
 * swipe_service_view into this layout, keeps references to both edge views and the frame, and
 * shows only the edge for the chosen side.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;

public class SwipeServiceView extends RelativeLayout {
    public View edgeFrame;
    public View leftEdge;
    public View rightEdge;

    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }

    public SwipeServiceView(Context context) {
        super(context);
        setupViews();
    }

    public SwipeServiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public SwipeServiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    private void setupViews() {
        View view = inflate(getContext(), R.layout.swipe_service_view, this);
        this.leftEdge = view.findViewById(R.id.edg_left);
        this.rightEdge = view.findViewById(R.id.edg_right);
        this.edgeFrame = view.findViewById(R.id.edg_bg);
        // Only "right", case ignored, selects the right edge; any other value shows the left one.
        if (PreferenceStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            rightEdge.setVisibility(View.VISIBLE);
            leftEdge.setVisibility(View.GONE);
        } else {
            this.rightEdge.setVisibility(View.GONE);
            this.leftEdge.setVisibility(View.VISIBLE);
        }
        applyEdgeColor();
    }

    /**
     * Both edges are tinted, the hidden one too. Each must have a GradientDrawable background in
     * the layout, or the cast throws.
     */
    private void applyEdgeColor() {
        int color = PreferenceStore.getInt(getContext(), "SET_EDGE_COLOR");
        // An unset value leaves the colors from the layout unchanged.
        if (color != PreferenceStore.UNSET) {
            ((GradientDrawable) leftEdge.getBackground()).setColor(color);
            ((GradientDrawable) rightEdge.getBackground()).setColor(color);
        }
    }

}
