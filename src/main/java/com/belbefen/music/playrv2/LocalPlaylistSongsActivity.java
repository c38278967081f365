/*
 * Reads "playlistId" from the starting intent and shows the playlist's name as the title, or the
 * My Music string when no playlist is found. It adds the songs fragment once and listens for two
 * local broadcasts. The receivers are registered in onCreate and unregistered in onDestroy, so
 * they still fire while the screen is in the background.
 */
package com.belbefen.music.playrv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.Fragments.LocalSongsFragment;

/**
 * The songs of one device playlist ("playlistId") under its header. Closes when its last song is
 * removed ("close_tracks_activity") or the playlist is deleted.
 */
public class LocalPlaylistSongsActivity extends NewDrawerActivity {

    /**
     * 0 when the extra is missing; the refresh receiver reuses it for each lookup.
     */
    private Long playlistId;

    /**
     * Finishes on any "close_tracks_activity" broadcast; the intent's contents are not checked.
     */
    private BroadcastReceiver closeTracksActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Renames keep the title current; a deleted playlist closes the screen.
     */
    private BroadcastReceiver refreshLocalPlaylists = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looks the playlist up again by the stored id on each broadcast instead of holding
            // the object.
            LocalPlaylist playlist = LocalPlaylist.GetPlaylistById(playlistId);
            if (playlist == null) {
                finish();
            } else {
                setTitle(playlist.getName());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_playlist_songs);

        playlistId = getIntent().getLongExtra("playlistId", 0L);
        LocalPlaylist playlist = LocalPlaylist.GetPlaylistById(playlistId);
        // Falls back to the My Music string when no playlist is found for the id.
        disableDrawerIndicator(playlist != null ? playlist.getName() : getString(R.string.MyMusic));

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.local_playlist_songs_container, LocalSongsFragment.newInstance(false))
                    .commit();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(closeTracksActivity, new IntentFilter("close_tracks_activity"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshLocalPlaylists, new IntentFilter("refresh_local_playlists"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations in onCreate; without it the broadcast manager would keep
        // referencing this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeTracksActivity);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshLocalPlaylists);
        super.onDestroy();
    }
}
