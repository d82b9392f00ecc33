/*
 * Maps each stored page title to a page fragment, made only when first needed, and caches the
 * fragments in an array indexed like the titles. FragmentPagerAdapter calls getItem only when its
 * manager has no fragment for a page. instantiateItem overwrites the cache with whatever the
 * manager returns, so after a restore getFragment gives the restored fragment instead of a second
 * one. setPrimaryItem tracks the shown page to rebuild the menu.
 */
package com.welvirel.tl.audioplayer.edgemusic.launcherActivity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.activities.ActivityFragment;
import com.welvirel.tl.audioplayer.edgemusic.directory.FileBrowserFragment;
import com.welvirel.tl.audioplayer.edgemusic.edge.setting.SettingsFragment;
import com.welvirel.tl.audioplayer.edgemusic.playList.PlaylistFragment;

/**
 * The main screen's pages, one a title, in the order of the stored titles. The title picks the
 * page: the edge settings, the songs, albums, artists, playlists, genres or folders.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final MainActivity activity;
    private final String[] titles;
    private final ActivityFragment[] fragments;
    /**
     * Starts at -1 so the first setPrimaryItem always counts as a new page.
     */
    private int shown = -1;

    public MainPagerAdapter(MainActivity activity, FragmentManager fm, String[] titles) {
        super(fm);
        this.activity = activity;
        this.titles = titles;
        // One slot per title; every slot starts null.
        this.fragments = new ActivityFragment[titles.length];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return titles[i];
    }

    public String getTitle(int i) {
        return titles[i];
    }

    @Override
    public Fragment getItem(int i) {
        return getFragment(i);
    }

    /** The page shown at i (after a restart, the fragment manager's own), made when first asked for. */
    @Override
    public Object instantiateItem(ViewGroup container, int i) {
        // Caches whatever the manager gives, restored or new, replacing any page getFragment made
        // earlier.
        fragments[i] = (ActivityFragment) super.instantiateItem(container, i);
        return fragments[i];
    }

    /** A new page shown: MainActivity builds its menu again for that page's tab. */
    @Override
    public void setPrimaryItem(ViewGroup container, int i, Object object) {
        super.setPrimaryItem(container, i, object);
        // The pager calls this repeatedly for the same page, so the menu is rebuilt only when the
        // page changes.
        if (i != shown) {
            shown = i;
            activity.invalidateOptionsMenu();
        }
    }

    /** The page's fragment. */
    public ActivityFragment getFragment(int i) {
        // Can create a page before the pager asks for it; instantiateItem replaces it if the
        // manager already holds one.
        if (fragments[i] == null)
            fragments[i] = newPage(titles[i]);
        return fragments[i];
    }

    private ActivityFragment newPage(String title) {
        // Titles are compared with the string resources as they currently read, so a title stored
        // in other wording reaches the songs page at the end.
        if (title.equals(activity.getString(R.string.title_edge)))
            return new SettingsFragment();
        if (title.equals(activity.getString(R.string.title_alb)))
            return LibraryFragment.newInstance(LibraryFragment.ALBUMS);
        if (title.equals(activity.getString(R.string.title_artist)))
            return LibraryFragment.newInstance(LibraryFragment.ARTISTS);
        if (title.equals(activity.getString(R.string.title_playlist)))
            return new PlaylistFragment();
        if (title.equals(activity.getString(R.string.title_genres)))
            return LibraryFragment.newInstance(LibraryFragment.GENRES);
        if (title.equals(activity.getString(R.string.title_folder)))
            return new FileBrowserFragment();
        // title_song, and any title stored under another wording
        return LibraryFragment.newInstance(LibraryFragment.SONGS);
    }
}
