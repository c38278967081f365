/*
 * Shows one user playlist's songs. The playlist, looked up by its id extra, only supplies the
 * title. The songs fragment is added, and playback optionally started, on a fresh start only. A
 * local receiver lets other code close the screen.
 */
package com.belbefen.music.playrv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Fragments.TracksListFragment;

/**
 * The songs of one user playlist ("PLAY_LIST_ID") under its header; "IS_START_PLAY" plays it at
 * once. Closes when its last song is removed ("close_tracks_activity").
 */
public class TracksActivity extends NewDrawerActivity {

    /**
     * Registered in onCreate and removed in onDestroy, so it can only finish a live instance.
     */
    private BroadcastReceiver closeTracksActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracks);

        // With no extra the id is -1. A null result falls back to the generic playlists title.
        PlayList playList = PlayList.findById(PlayList.class, getIntent().getLongExtra("PLAY_LIST_ID", -1));
        disableDrawerIndicator(playList != null ? playList.getName() : getString(R.string.PlayListPageTitle_MyPlaylists));

        // This runs on a fresh start only. After recreation the fragment manager restores the
        // fragment itself, and a rotation must not start the playlist again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tracks_container, new TracksListFragment())
                    .commit();

            if (playList != null && getIntent().getBooleanExtra("IS_START_PLAY", false)) {
                playList.StartPlayPlaylist(false);
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(closeTracksActivity, new IntentFilter("close_tracks_activity"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeTracksActivity);
        super.onDestroy();
    }
}
