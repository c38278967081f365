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
import com.belbefen.music.playrv2.R;

/**
 * Two-page pager with a category playlist list and a trending radio list. It manages fragment
 * transactions itself and keeps only the fragments currently attached.
 */
public class TrendingSectionPagerAdpater extends FragmentStatePagerAdapter {

    private final Context mContext;
    private ListFragment[] fragments;
    private FragmentManager fragmentManager;

    public TrendingSectionPagerAdpater(FragmentManager fm, Context mContext) {
        super(fm);
        this.mContext = mContext;
        this.fragmentManager = fm;
        // One slot per page. The size must match getCount.
        this.fragments = new ListFragment[2];
    }

    @Override
    public Fragment getItem(final int position) {
        // getItem is called to instantiate the fragment for the given page.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = SystemPlaylistsFragment.newInstance(Enums.SystemPlaylistFromType.CATEGORY);
                // Records the created fragment so destroyItem can later remove it.
                this.fragments[0] = (ListFragment)fragment;
                break;
            case 1:
                fragment = RadioStationsFragment.newInstance(Enums.StationsType.TRENDING);
                this.fragments[1] = (ListFragment)fragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Page indexes 0 and 1 are the only ones getItem and getPageTitle handle. Any other index
        // yields a null fragment or an empty title.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.TabButton_PLAYLISTS);
            case 1:
                return mContext.getString(R.string.MainPage_Radio);
        }
        return "";
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no page state, so the pages are rebuilt after restore.
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object fragment) {
        Fragment f = (Fragment)fragment;
        // A page view belongs to a fragment only when it is that fragment's root view.
        return f.getView() == view;
    }

    /**
     * Removes the page's fragment from the fragment manager and drops the stored reference.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        assert position >= 0 && position < this.fragments.length;
        FragmentTransaction trans = this.fragmentManager.beginTransaction();
        trans.remove(this.fragments[position]);
        // Allows state loss so a page can still be torn down after the activity has saved its
        // state.
        trans.commitAllowingStateLoss();
        // Clearing the slot means a later destroy for this position would remove a null fragment.
        this.fragments[position] = null;
    }

    /**
     * Creates the page's fragment via getItem and adds it to the container, tagged "fragment:" plus its position.
     */
    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // Creates a new fragment on every call instead of reusing one from the fragment manager by
        // its tag; one restored under the tag after a recreation is removed, so the page is not
        // shown twice.
        Fragment fragment = getItem(position);
        this.fragments[position] = (ListFragment)fragment;
        FragmentTransaction trans = this.fragmentManager.beginTransaction();
        Fragment restored = this.fragmentManager.findFragmentByTag("fragment:" + position);
        if (restored != null) {
            trans.remove(restored);
        }
        trans.add(container.getId(), this.fragments[position], "fragment:" + position);
        trans.commitAllowingStateLoss();
        return this.fragments[position];
    }
}
