/*
 * Lists the local playlists so that the song passed in by the host activity can be added to one of
 * them. onCreate reads the song as JSON from the intent's "songToProcess" extra and builds the
 * adapter from the current local playlists, passing along that song, which is null when the extra
 * is missing or empty. While the fragment is resumed, a "refresh_local_playlists" local broadcast
 * reloads the playlists into the adapter. The receiver is registered in onResume and removed in
 * onPause, so refreshes sent while paused are missed until the next broadcast.
 */
package com.belbefen.music.playrv2.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belbefen.music.playrv2.Adapters.AddLocalSongsToPlaylistAdapter;
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.Entities.Song;

import java.util.ArrayList;

public class AddLocalSongToPlaylistFragment extends ListFragment{
    private AddLocalSongsToPlaylistAdapter adapter;
    /**
     * Song to be added; stays null when the intent has no extras or an empty "songToProcess"
     * value.
     */
    private Song song;

    public AddLocalSongToPlaylistFragment() {
    }


    private ArrayList<LocalPlaylist> getLocalPlaylists(){
        return LocalPlaylist.GetListOfLocalPlayLists();
    }

    /**
     * Paired with unregisterReceivers through onResume/onPause, so the receiver is registered only
     * while the fragment is resumed.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylist, new IntentFilter("refresh_local_playlists"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylist);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            // Gson built this way reads only fields marked @Expose, so any other Song fields in
            // the JSON are ignored.
            Gson gson = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create();
            // A missing key falls back to the empty string, which the next check treats as no
            // song.
            String songJson = extras.getString("songToProcess", "");
            if (!songJson.isEmpty()){
                song = gson.fromJson(songJson, Song.class);
            }
        }

        // The adapter is built here, before onResume registers the receiver, so refreshPlaylist
        // never finds it null.
        adapter = new AddLocalSongsToPlaylistAdapter(getActivity(), getLocalPlaylists(), song);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

    /***********************************************
     * RECEIVERS
     ***********************************************/
    private BroadcastReceiver refreshPlaylist = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Reloads the whole list from LocalPlaylist rather than patching it, so adds, removes
            // and renames all show.
            adapter.notifyDataSetChanged(getLocalPlaylists());
        }
    };

}
