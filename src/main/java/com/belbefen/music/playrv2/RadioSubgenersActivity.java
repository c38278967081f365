package com.belbefen.music.playrv2;

import android.os.Bundle;

import com.belbefen.music.playrv2.Fragments.RadioSubGenreFragment;

/**
 * The sub-genres of one radio genre (extras "RadioGenreParentUid" and "RadioGenreParenName", read by
 * the fragment, which also sets the title).
 */
public class RadioSubgenersActivity extends NewDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radio_subgeners);

        // The fragment is added only on first creation, because a restored activity already holds
        // it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.radio_subgeners_container, RadioSubGenreFragment.newInstance(0))
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A sub-genre row's auto-play shows the preloader and opens the stations.
        HideCenterPreloader();
    }
}
