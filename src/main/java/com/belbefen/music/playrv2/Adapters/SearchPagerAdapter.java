/*
 * Pages three search result lists: tracks, playlists and radio stations. The adapter keeps the
 * fragments in a fixed array and adds or removes them itself in transactions tagged "fragment:"
 * plus the page position. getItem creates a fragment when its slot is empty and otherwise returns
 * the stored one. The typed accessors and the methods that forward no-items, clear-term and
 * load-section calls all reach the fragment through getItem. saveState returns null, so no page
 * state is saved by the base class.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;

import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Fragments.RadioStationsFragment;
import com.belbefen.music.playrv2.Fragments.SystemPlaylistsFragment;
import com.belbefen.music.playrv2.Fragments.SystemTracksListFragment;
import com.belbefen.music.playrv2.R;

public class SearchPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    /**
     * Slot index equals page position. A slot is null until its fragment is first created and
     * again after destroyItem.
     */
    private ListFragment[] fragments;
    private FragmentManager fragmentManager;
    private String lastTermPlaylists = "";

    public SearchPagerAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        this.mContext = ctx;
        this.fragmentManager = fm;
        fragments = new ListFragment[3];
    }

    /**
     * These casts rely on getItem's fixed mapping: 0 is tracks, 1 is playlists and 2 is radio
     * stations.
     */
    private SystemPlaylistsFragment getPlaylistsSearchFragment() {
        return (SystemPlaylistsFragment) this.getItem(1);
    }

    private RadioStationsFragment getRadioStationsFragment() {
        return (RadioStationsFragment) this.getItem(2);
    }

    private SystemTracksListFragment getTracksSearchFragment() {
        return (SystemTracksListFragment) this.getItem(0);
    }

    /**
     * Each accessor goes through getItem, so a fragment is created if its slot is empty when these
     * calls are made.
     */
    public void ShowNoItemsToShow() {

        getTracksSearchFragment().ShowNoItemsToShow();
        getPlaylistsSearchFragment().ShowNoItemsToShow();
        getRadioStationsFragment().ShowNoItemsToShow();

    }

    public void clearLastSearchedTerm() {


        getTracksSearchFragment().clearLastSearchedTerm();
        getPlaylistsSearchFragment().clearLastSearchedTerm();
        getRadioStationsFragment().clearLastSearchedTerm();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The assert is checked only when assertions are enabled. Clearing the slot makes the next
        // getItem build a new fragment for this page.
        assert position >= 0 && position < fragments.length;
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.remove(fragments[position]);
        trans.commitAllowingStateLoss();
        fragments[position] = null;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {


        // Each fragment is created on first request and then reused until destroyItem clears its
        // slot.
        switch (position) {
            case 0:
                if (fragments[0] == null)
                    fragments[0] = SystemTracksListFragment.newInstance();
                return fragments[0];

            case 1:
                if (fragments[1] == null)
                    fragments[1] = SystemPlaylistsFragment.newInstance(Enums.SystemPlaylistFromType.SEARCH);
                return fragments[1];

            case 2:
                if (fragments[2] == null)
                    fragments[2] = RadioStationsFragment.newInstance(Enums.StationsType.SEARCH);
                return fragments[2];


        }
        // Positions outside 0 to 2 return null.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 2 get an empty title.
        String res = "";
        switch (position) {
            case 0:
                res = mContext.getString(R.string.TabButton_TRACKS);
                break;
            case 1:
                res = mContext.getString(R.string.MainPage_MyPlaylists);
                break;
            case 2:
                res = mContext.getString(R.string.MainPage_Radio);
                break;
        }
        return res;
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // Adds the page's fragment to the container
        Fragment fragment = getItem(position);
        // The fragment is added manually under the tag "fragment:" plus the position, outside the
        // base class's own handling. One the fragment manager restored under that tag after a
        // recreation is removed, so the page is not shown twice.
        fragments[position] = (ListFragment) fragment;
        FragmentTransaction trans = fragmentManager.beginTransaction();

        Fragment restored = fragmentManager.findFragmentByTag("fragment:" + position);
        if (restored != null)
            trans.remove(restored);
        // commitAllowingStateLoss lets the add proceed even after the host has saved its state,
        // instead of throwing.
        trans.add(container.getId(), fragments[position], "fragment:" + position);
        trans.commitAllowingStateLoss();
        return fragments[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A page view matches when it is the fragment's root view.
        return ((Fragment) o).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // No page state is saved, so nothing is handed back on restore.
        return null;
    }

    /**
     * Sets the playlist name on the tracks section.
     *
     * @param playListName The playlist name.
     */
    public void setPlayListName(String playListName) {
        // Forwards the name to the tracks page.
        this.getTracksSearchFragment().setPlayListName(playListName);
    }

    /**
     * Load fragment data on tab item select.
     *
     * @param term             The search term.
     * @param applicationContext  The context.
     * @param position The section index.
     */
    public void loadFragmentDataOnSection(String term,Context applicationContext,
                                          int position) {


        // Only the tracks page receives the term and the context. The playlists and stations pages
        // start their searches without arguments, and other positions do nothing.
        switch (position) {
            case 0:
                this.getTracksSearchFragment().StartSearchSongs(term, applicationContext);
                break;
            case 1:
                this.getPlaylistsSearchFragment().StartSearch();
                break;
            case 2:
                this.getRadioStationsFragment().StartSearch();
                break;

        }
    }
}
