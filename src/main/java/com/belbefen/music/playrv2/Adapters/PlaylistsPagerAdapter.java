/*
 * Supplies two tab pages, user playlists and liked system playlists, to a ViewPager, caching each
 * page fragment in a two-slot array. instantiateItem takes the page from getItem, removes any
 * fragment already registered under that page's tag, and adds the page under the tag in a new
 * transaction. destroyItem removes the page and empties its slot, so getItem builds a new fragment
 * the next time. Titles carry counts that are read again on each getPageTitle call. saveState
 * returns null, so the adapter saves no page state of its own.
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
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.Fragments.PlayListsFragment;
import com.belbefen.music.playrv2.Fragments.SystemPlaylistsFragment;
import com.belbefen.music.playrv2.R;

public class PlaylistsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The array's runtime type is ListFragment[], so every page stored in it must be a
     * ListFragment; slot i holds page i or null.
     */
    private Fragment fragments[];
    private FragmentManager fragmentManager;
    private Context mContext;


    public PlaylistsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
        this.fragmentManager = fm;
        // getCount is the constant 2, so it can size the array while the object is still being
        // built.
        this.fragments = new ListFragment[getCount()];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 gives the MyPlaylists string plus the user playlist count, e.g. " (4)" for
        // four playlists; 1 gives the liked count the same way; any other position gives an empty
        // title.
        String tabTitle = "";

        switch (position) {
            case 0:
                String format = mContext.getResources().getString(R.string.PlayListPageTitle_MyPlaylists) + " (%s)";
                tabTitle = String.format(format, PlayList.CountUserPlaylists());
                break;
            case 1:
                String likeFormat = mContext.getResources().getString(R.string.PlayListPageTitle_LikedPlaylists) + " (%s)";
                tabTitle = String.format(likeFormat, SystemPlayList.GetLikedPlaylists().size());
                break;
        }
        return tabTitle;
    }


    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;

        switch (i) {
            case 0:
                if (fragments[0] == null) {
                    fragments[0] = PlayListsFragment.getNewDslvFragment();
                }
                fragment = fragments[0];
                break;
            case 1:
                if (fragments[1] == null) {
                    fragments[1] = SystemPlaylistsFragment.newInstance(Enums.SystemPlaylistFromType.LIKE);
                }
                fragment = fragments[1];
                break;
        }

        return fragment;
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        Fragment ret = null;
        ret = getItem(position);
        // The page is stored back so destroyItem can find the same instance to remove.
        this.fragments[position] = ret;

        FragmentTransaction trans = fragmentManager.beginTransaction();
        // Each page is added under the tag "fragment:" plus its position, e.g. "fragment:1"; one
        // restored under that tag after a recreation is removed, so the page is not shown twice.
        Fragment restored = fragmentManager.findFragmentByTag("fragment:" + position);
        if (restored != null) {
            trans.remove(restored);
        }
        trans.add(container.getId(), this.fragments[position], "fragment:" + position);
        // commit schedules the transaction instead of running it at once.
        trans.commit();

        return this.fragments[position];
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only after its fragment has created that view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        assert 0 <= position && position < fragments.length;
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.remove(fragments[position]);
        trans.commit();
        // Emptying the slot makes the next getItem for this position create a new fragment.
        fragments[position] = null;
    }

}
