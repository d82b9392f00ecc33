/*
 * Base for the pager pages. By default refresh does nothing and back removes the fragment;
 * subclasses override either one.
 */
package com.welvirel.tl.audioplayer.edgemusic.activities;

import android.support.v4.app.Fragment;

/**
 * A page of the main screen's pager. MainActivity refreshes a page after its sort order changes,
 * and hands it the back press while it is pushed over the main content.
 */
public abstract class ActivityFragment extends Fragment {

    /** Reloads what the page lists. */
    public void refresh() {
    }

    /** Goes one step back inside the page; a pushed page removes itself. */
    public void handleBack() {
        // Null once the fragment is detached, and then there is nothing to remove.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
