/*
 * Lists the user's playlists, in the order returned by GetAllUserPlaylistsByPositionDesc, so that
 * the song handed over in the activity intent can be added to one. The host activity must
 * implement OnFragmentInteractionListener, which onAttach enforces. onCreate decodes the song from
 * the "songToProcess" JSON extra and builds the adapter. If the list is empty and the auth service
 * reports an authorized user, the create-playlist dialog opens straight away. While resumed, a
 * "refresh_playlists" local broadcast reloads the list into the adapter. That receiver is added in
 * onResume and removed in onPause.
 */
package com.belbefen.music.playrv2.Fragments;

import android.app.Activity;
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
import com.belbefen.music.playrv2.Adapters.AddToPlaylistAdapter;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.Song;

import java.util.ArrayList;

public class AddToPlaylistFragment extends ListFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private long songId = 0;
    private AddToPlaylistAdapter adapter;
    /**
     * Null unless the intent carried a non-empty "songToProcess" JSON string.
     */
    private Song song;

    public AddToPlaylistFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with the activity's name, so attaching to a host without
            // the interface fails at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            // Only @Expose-annotated Song fields are read from the JSON.
            Gson gson = (new GsonBuilder()).excludeFieldsWithoutExposeAnnotation().create();
            String songJson = extras.getString("songToProcess", "");
            if (!songJson.isEmpty()){
                song = gson.fromJson(songJson, Song.class);
            }
        }
        // The raw cast assumes the returned List is an ArrayList at runtime; any other List type
        // would throw ClassCastException here.
        ArrayList<PlayList> playlists = (ArrayList) PlayList.GetAllUserPlaylistsByPositionDesc();

        adapter = new AddToPlaylistAdapter(getActivity(), playlists, song);
        // The dialog opens only for an empty list with a signed-in user. The adapter is already
        // built, so the list is set either way and fills once a "refresh_playlists" broadcast
        // arrives.
        if (playlists.size() == 0 && DataHolder.getAuthService().isAuthorized()){
            UIManager.OpenCreatePlaylistDialog(getActivity(), null);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no broadcast reaches this fragment while it is
        // paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylist);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylist, new IntentFilter("refresh_playlists"));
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
            // Fetches the list again with the same unchecked ArrayList cast as onCreate.
            adapter.notifyDataSetChanged((ArrayList) PlayList.GetAllUserPlaylistsByPositionDesc());
        }
    };

}
