/*
 * Supplies two radio tab pages, the genre list and liked stations, to a ViewPager, and keeps each
 * page fragment in a ListFragment array. instantiateItem follows the same remove-then-add-by-tag
 * steps as the playlists pager, but inside a try block: any exception is printed and the page from
 * getItem is returned instead. destroyItem removes the page and clears its slot, and it also
 * prints failures rather than throwing them. saveState returns null, so the adapter keeps no page
 * state of its own.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Fragments.RadioGenreFragment;
import com.belbefen.music.playrv2.Fragments.RadioStationsFragment;
import com.belbefen.music.playrv2.R;

public class RadioSectionPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Slot i holds page i or null; the cast in instantiateItem requires each page to be a
     * ListFragment.
     */
    private android.support.v4.app.ListFragment fragments[];
    private FragmentManager fragmentManager;
    private Context mContext;

    public RadioSectionPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
        this.fragmentManager = fm;
        this.fragments = new android.support.v4.app.ListFragment[getCount()];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 uses the fixed genres title. Position 1 appends the liked station count, e.g.
        // " (7)" for seven liked stations. Other positions give an empty title.
        String tabTitle = "";
        String format;
        switch (position) {
            case 0:
                tabTitle = mContext.getString(R.string.GanerAndPopularPage_Genres);
                break;
            case 1:
                format = mContext.getResources().getString(R.string.RadioPageTitle_LikedStations) + " (%s)";
                tabTitle = String.format(format, ShoutcastStation.GetLikedStations().size());
                break;
        }
        return tabTitle;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int i) {
        android.support.v4.app.Fragment fragment = null;

        switch (i){
            case 0:
                if (fragments[0] == null) {
                    fragments[0] = RadioGenreFragment.newInstance();
                }
                fragment = fragments[0];
                break;
            case 1:
                if (fragments[1] == null) {
                    fragments[1] = RadioStationsFragment.newInstance(Enums.StationsType.LIKE);
                }
                fragment = fragments[1];
                break;
        }

        return fragment;
    }

    @Override
    public android.support.v4.app.Fragment instantiateItem(ViewGroup container, int position) {
        android.support.v4.app.Fragment ret = null;
        try {
            ret = getItem(position);
            // If a page is not a ListFragment the cast fails, the error is printed and the page
            // from getItem is returned as the page object.
            this.fragments[position] = (android.support.v4.app.ListFragment)ret;

            FragmentTransaction trans = fragmentManager.beginTransaction();
            // A page restored under this tag after a recreation is removed, so it is not shown twice.
            android.support.v4.app.Fragment restored = fragmentManager.findFragmentByTag("fragment:" + position);
            if (restored != null) {
                trans.remove(restored);
            }
            // The page is added under the tag "fragment:" plus its position, which is the tag the
            // lookup above searches for.
            trans.add(container.getId(), this.fragments[position], "fragment:" + position);
            trans.commit();
            return this.fragments[position];
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only after its fragment has created that view.
        return ((android.support.v4.app.Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object item) {
        assert 0 <= position && position < fragments.length;
        try {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.remove(fragments[position]);
            // If the removal throws, the slot is not cleared, so the old fragment stays cached and
            // getItem hands it back next time.
            trans.commit();
            fragments[position] = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
