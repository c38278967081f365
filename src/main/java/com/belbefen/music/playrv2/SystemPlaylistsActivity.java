package com.belbefen.music.playrv2;

import android.os.Bundle;

import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Fragments.SystemPlaylistsFragment;

/**
 * The playlists of one category (extras "UID" and "CategoryName", from UIManager.OpenGenrePlaylistsActivity).
 */
public class SystemPlaylistsActivity extends NewDrawerActivity implements SystemPlaylistsFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_playlists);

        // The category name is the title; the fragment copies it as the title of the playlist it opens.
        String categoryName = getIntent().getStringExtra("CategoryName");
        // A missing extra gives an empty title instead of passing null.
        disableDrawerIndicator(categoryName == null ? "" : categoryName);

        // The fragment is added only on first creation, because a restored activity already holds
        // it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.system_playlists_container, SystemPlaylistsFragment.newInstance(Enums.SystemPlaylistFromType.CATEGORY))
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A row opens its songs with the preloader shown.
        HideCenterPreloader();
    }

    @Override
    public void onFragmentInteraction(String data) {
    }
}
