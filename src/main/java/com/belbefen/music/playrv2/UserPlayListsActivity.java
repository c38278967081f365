package com.belbefen.music.playrv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.belbefen.music.playrv2.Adapters.PlaylistsPagerAdapter;
import com.belbefen.music.playrv2.Fragments.SystemPlaylistsFragment;

/**
 * The signed-in user's playlists and liked playlists in two tabs whose titles carry the counts.
 */
public class UserPlayListsActivity extends NewDrawerActivity implements SystemPlaylistsFragment.OnFragmentInteractionListener {

    /**
     * Assigned in onCreate before the receiver is registered, so onReceive never sees it null.
     */
    private PlaylistsPagerAdapter playlistsPagerAdapter;

    /**
     * A playlist created, deleted, liked or unliked changes a count in the tab titles.
     */
    private BroadcastReceiver playlistsCounterChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes the pager read its page titles again, which carry the counts.
            playlistsPagerAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.MainPage_MyPlaylists));
        setContentView(R.layout.activity_play_lists);

        playlistsPagerAdapter = new PlaylistsPagerAdapter(getSupportFragmentManager(), this);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(playlistsPagerAdapter);

        // Stays registered until onDestroy, so counts changed from another screen are current on
        // return.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistsCounterChanged, new IntentFilter("change_playlists_counter_occured"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Opening a liked playlist shows the preloader on the way to its songs.
        HideCenterPreloader();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistsCounterChanged);
        super.onDestroy();
    }

    /**
     * This screen takes no action on fragment events; the method only satisfies the interface.
     */
    @Override
    public void onFragmentInteraction(String data) {
    }
}
