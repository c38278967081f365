package com.belbefen.music.playrv2;

import android.os.Bundle;

import com.belbefen.music.playrv2.Fragments.SystemTracksListFragment;

/**
 * The songs of one system playlist under its header (extras "playlistId" and "playlistActivityTitle",
 * from UIManager.OpenSystemTracksActivity).
 */
public class SystemSongsActivity extends NewDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout holds the playlist_header that the fragment fills and makes sticky.
        setContentView(R.layout.activity_system_songs);

        // A missing title extra gives an empty header rather than passing null on.
        String title = getIntent().getStringExtra("playlistActivityTitle");
        disableDrawerIndicator(title == null ? "" : title);

        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.system_songs_container, SystemTracksListFragment.newInstance())
                    .commit();
        }
    }
}
