/*
 * Keeps a drag handle and a text bubble in step with a RecyclerView in both directions. A touch in
 * the handle column moves the handle to the finger's y and scrolls the list to the item at the
 * same fraction of the item count. Scrolling the list itself moves the handle by the fraction of
 * its scroll range. The handle's selected state is the shared flag: it is set on touch down,
 * cleared on up or cancel, and stops scroll callbacks from fighting the finger. Neither direction
 * does anything useful until layout has set height.
 */
package com.welvirel.tl.audioplayer.edgemusic.songCutter.Views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.utils.BubbleTextGetter;

/**
 * A handle beside a RecyclerView. Dragging it scrolls the list to the same share of its length,
 * with a bubble showing the adapter's BubbleTextGetter text for the position reached; scrolling the
 * list moves the handle along.
 */
public class FastScroller extends LinearLayout {
    private TextView bubble;
    private View handle;
    private RecyclerView recyclerView;
    /**
     * Own height in pixels, set in onSizeChanged; it stays zero until the first layout, which
     * scrollListTo checks for.
     */
    private int height;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
        LayoutInflater.from(context).inflate(R.layout.fast_scroller, this, true);
        bubble = findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.fastscroller_handle);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // While the finger drags, scrollListTo's own scrolling calls back here; returning
                // keeps the handle under the finger.
                if (handle.isSelected())
                    return;
                // Example: scroll range 1600 and extent 1000 give range 600, so offset 300 puts
                // the handle at half of height, 500 in a 1000 px view. A list that fits (range 0
                // or less) pins the handle to the top.
                int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
                setPosition(range <= 0 ? 0 : height * view.computeVerticalScrollOffset() / (float) range);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches beside the handle go on to the list.
                if (event.getX() < handle.getX())
                    return false;
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
            // Down falls through to here, so the first touch already moves the handle and scrolls
            // the list.
            case MotionEvent.ACTION_MOVE:
                setPosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || height == 0)
            return;
        int count = adapter.getItemCount();
        // The item at the same fraction: y 250 in height 1000 with 40 items gives 10. A finger
        // below the view clamps to 39, one above it to 0.
        int position = Math.max(0, Math.min(count - 1, (int) (y / height * count)));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        if (adapter instanceof BubbleTextGetter)
            bubble.setText(((BubbleTextGetter) adapter).getBubbleText(position));
    }

    /** Puts the handle's centre, and the bubble's bottom, at y within the view. */
    private void setPosition(float y) {
        // Clamps so the handle stays inside the view: with height 1000 and a 40 px handle, y 990
        // sets its top to 960.
        handle.setY(Math.max(0, Math.min(height - handle.getHeight(), y - handle.getHeight() / 2f)));
        bubble.setY(Math.max(0, Math.min(height - bubble.getHeight(), y - bubble.getHeight())));
    }
}
