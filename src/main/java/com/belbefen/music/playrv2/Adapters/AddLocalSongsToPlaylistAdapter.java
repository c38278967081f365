/*
 * Shows each device playlist as a checkable row whose mark tells whether the given song is in it,
 * and turns a tap on a row into adding or removing that song. getView reads membership through
 * LocalPlaylist.isExist. The click handler changes membership with AddSong or RemoveSong and then
 * reads it again, so the mark follows what the playlist reports rather than the row's earlier
 * state. The list can be swapped later through notifyDataSetChanged(list), while the song stays
 * fixed for the adapter's life.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.R;

import java.util.ArrayList;

/**
 * One checked row per device playlist: checked when it holds the song; a tap adds or removes it.
 */
public class AddLocalSongsToPlaylistAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LocalPlaylist> playlists;
    private Song song;

    public AddLocalSongsToPlaylistAdapter(Context context, ArrayList<LocalPlaylist> playlists, Song song) {
        this.context = context;
        this.playlists = playlists;
        this.song = song;
    }

    /**
     * Replaces the backing list and then redraws; the new list is used from the next getView on.
     */
    public void notifyDataSetChanged(ArrayList<LocalPlaylist> playlists) {
        this.playlists = playlists;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return playlists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the playlists' own ids, not their positions.
        return playlists.get(position).getPlaylistId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so the text, the check state and the listener are all set
        // again below and nothing from the row's earlier playlist remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        final LocalPlaylist playlist = playlists.get(position);
        final CheckedTextView row = (CheckedTextView) convertView;
        row.setText(playlist.getName());
        // With no song, every row is unchecked and taps do nothing.
        row.setChecked(song != null && playlist.isExist(song, context));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (song == null) {
                    return;
                }
                if (playlist.isExist(song, context)) {
                    playlist.RemoveSong(song, context);
                } else {
                    // Only an add shows a confirmation; a removal is silent.
                    playlist.AddSong(song, context);
                    Utils.ShowToastMessage(context, context.getString(R.string.AddToMyPlayListPage_Added));
                }
                row.setChecked(playlist.isExist(song, context));
            }
        });
        return convertView;
    }
}
