package com.belbefen.music.playrv2;

import android.os.Bundle;

import com.belbefen.music.playrv2.Fragments.TracksListFragment;

/**
 * The playing queue ("InnerPlaylist"), opened from the player; the fragment fills the title bar.
 */
public class InnerPlaylistActivity extends NewDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inner_playlist);
        // The title stays empty until the fragment sets it.
        disableDrawerIndicator("");

        // Added only on first creation; after recreation the restored fragment is reused, and
        // adding it again would stack two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.inner_playlist_container, new TracksListFragment())
                    .commit();
        }
    }
}
