package com.belbefen.music.playrv2;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.belbefen.music.playrv2.Adapters.SectionPageAdapter;
import com.belbefen.music.playrv2.Fragments.CategoryFragment;

/**
 * Explore screen: the genre and mood categories in two tabs.
 */
public class ExploreActivity extends NewDrawerActivity implements CategoryFragment.OnFragmentInteractionListener {

    private SectionPageAdapter sectionPageAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.MainPage_FindMusic));
        setContentView(R.layout.activity_explore);

        sectionPageAdapter = new SectionPageAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.explore_view_pager);
        viewPager.setAdapter(sectionPageAdapter);
    }

    @Override
    protected void onPause() {
        // Every pause hides the preloader, so returning to this screen never shows a stale one.
        super.onPause();
        // A row menu's quick play shows the preloader and opens the playlist's songs.
        HideCenterPreloader();
    }

    /**
     * Required by CategoryFragment's listener interface; no interaction is handled here.
     */
    @Override
    public void onFragmentInteraction(String id) {
    }
}
