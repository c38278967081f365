/*
 * Feeds a two-page pager, local songs then local playlists, and keeps each page's fragment in an
 * array slot indexed by position. instantiateItem gets or creates the page's fragment, removes any
 * fragment the manager already holds under that page's tag, and adds the page to the container in
 * its own committed transaction. destroyItem removes that fragment and empties the slot, so the
 * next getItem builds a new one.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.belbefen.music.playrv2.Fragments.LocalPlaylistsFragment;
import com.belbefen.music.playrv2.Fragments.LocalSongsFragment;
import com.belbefen.music.playrv2.R;

public class MyMusicPagerAgapter extends FragmentStatePagerAdapter {

    private final int pageCount = 2;
    private Context mContext;
    /**
     * A slot is null until getItem creates its page, and null again after destroyItem.
     */
    private Fragment[] fragments;
    private FragmentManager fragmentManager;

    public MyMusicPagerAgapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        this.fragmentManager = fm;
        this.fragments = new Fragment[pageCount];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This check runs only when assertions are enabled; otherwise a position outside 0 to 1
        // fails on the array access in the next line.
        assert position >= 0 && position < fragments.length;
        Fragment fragment = this.fragments[position];
        FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
        // The slot is cleared so that getItem builds a new fragment the next time this page is
        // shown.
        this.fragments[position] = null;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case 0: // Local songs
                if(this.fragments[0] == null) {
                    this.fragments[0] = LocalSongsFragment.newInstance(true);
                }
                f = this.fragments[0];
                break;
            case 1: // Local playlists
                if(this.fragments[1] == null) {
                    this.fragments[1] = LocalPlaylistsFragment.newInstance();
                }
                f = this.fragments[1];
                break;
            default:
                // Positions other than 0 and 1 yield null, and getCount keeps the pager within 0
                // to 1.
                f = null;
                break;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Stays empty for any position other than the two tabs.
        String pageTitle = "";
        switch (position) {
            case 0:
                pageTitle = mContext.getResources().getString(R.string.TabButton_TRACKS);
                break;
            case 1:
                pageTitle = mContext.getResources().getString(R.string.TabButton_PLAYLISTS);
                break;
        }

        return pageTitle;
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        Fragment f = getItem(position);
        this.fragments[position] = f;
        FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
        // The tag "fragment:<position>" lets each page be found in the FragmentManager; one it
        // restored after a recreation is removed, so the page is not shown twice.
        Fragment restored = this.fragmentManager.findFragmentByTag("fragment:" + position);
        if (restored != null) {
            fragmentTransaction.remove(restored);
        }
        fragmentTransaction.add(container.getId(), this.fragments[position], "fragment:"+position);
        fragmentTransaction.commit();
        return this.fragments[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page belongs to a view when that view is the fragment's own root view.
        return ((Fragment) object).getView() == view;
    }
}
