/*
 * Pages two CategoryFragment pages, one for genres and one for moods. The adapter adds and removes
 * the fragments itself in transactions tagged "fragment:" plus the page position. getItem builds a
 * new fragment on every call and overwrites that page's slot. saveState returns null, so no page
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
import com.belbefen.music.playrv2.Fragments.CategoryFragment;
import com.belbefen.music.playrv2.R;

/**
 * Pager adapter for the genre and mood category pages.
 */
public class SectionPageAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    /**
     * One slot per page, indexed by position. A slot is cleared by destroyItem.
     */
    private ListFragment[] fragments;
    private FragmentManager fragmentManager;

    /**
     * Create an instance of adapter.
     *
     * @param fm  The fragment manager.
     * @param ctx The context.
     */
    public SectionPageAdapter(FragmentManager fm, Context ctx) {
        super(fm);
        this.mContext = ctx;
        this.fragmentManager = fm;
        fragments = new ListFragment[2];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The assert is checked only when assertions are enabled. The fragment is removed and its
        // slot set to null.
        assert position >= 0 && position < fragments.length;
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.remove(fragments[position]);
        trans.commitAllowingStateLoss();
        fragments[position] = null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {

        // Every call constructs a new CategoryFragment, so instantiateItem always adds a fresh
        // instance, after removing any restored fragment with the same tag.
        switch (position) {
            case 0:
                fragments[0] = CategoryFragment.newInstance(Enums.DataResourceType.GENRE);
                return fragments[0];

            case 1:
                fragments[1] = CategoryFragment.newInstance(Enums.DataResourceType.MOOD);
                return fragments[1];


        }
        // Positions other than 0 and 1 return null.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String res = "";
        // Positions other than 0 and 1 get an empty title.
        switch (position) {
            case 0:
                res = mContext.getString(R.string.GanerAndPopularPage_Genres);
                break;
            case 1:
                res = mContext.getString(R.string.TabButton_MOODS);
                break;
        }
        return res;
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // Adds the page's fragment to the container
        Fragment fragment = getItem(position);
        fragments[position] = (ListFragment) fragment;
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // A fragment restored under the page's tag after a recreation is removed, so the page is
        // not shown twice.
        Fragment restored = fragmentManager.findFragmentByTag("fragment:" + position);
        if (restored != null)
            trans.remove(restored);
        // commitAllowingStateLoss lets the add proceed even after the host has saved its state,
        // instead of throwing.
        trans.add(container.getId(), fragments[position],
                "fragment:" + position);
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
}
