/*
 * Shows each user playlist as a checkable row, marked when it contains the given song, and turns a
 * tap into removing the song or adding it within a song limit. Membership is read through
 * PlayList.contains both when binding and after each tap, so the mark shows what the playlist
 * holds after the action, even when an add was refused. The limit and the premium check come from
 * Constants. A full playlist gets a message naming the limit and, for users who are not premium,
 * the upgrade screen.
 */
package com.belbefen.music.playrv2.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.belbefen.music.playrv2.Common.Constants;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.R;

import java.util.ArrayList;

/**
 * One checked row per user playlist: checked when it holds the song; a tap adds or removes it.
 */
public class AddToPlaylistAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PlayList> playLists;
    private Song song;

    public AddToPlaylistAdapter(Context context, ArrayList<PlayList> playLists, Song song) {
        this.context = context;
        this.playLists = playLists;
        this.song = song;
    }

    /**
     * Replaces the backing list and then redraws; the new list is used from the next getView on.
     */
    public void notifyDataSetChanged(ArrayList<PlayList> playLists) {
        this.playLists = playLists;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playLists.size();
    }

    @Override
    public Object getItem(int position) {
        return playLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return playLists.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so the text, the check state and the click target are all
        // bound again below for this position's playlist.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        final PlayList playList = playLists.get(position);
        final CheckedTextView row = (CheckedTextView) convertView;
        row.setText(playList.getName());
        row.setChecked(playList.contains(song));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (song == null) {
                    return;
                }
                if (playList.contains(song)) {
                    playList.removeSong(song, context);
                } else if (playList.totalSongs() >= Constants.GetSongsLimitNumber()) {
                    Utils.ShowToastMessage(context, String.format(context.getString(R.string.SongsLimit), Constants.GetSongsLimitNumber()));
                    if (!Constants.IsPremium()) {
                        UIManager.OpenPlayoProActivity(context);
                    }
                } else {
                    playList.addNewSong(song, context);
                    Utils.ShowToastMessage(context, context.getString(R.string.AddToMyPlayListPage_Added));
                }
                // Re-reading here leaves the row unchecked after a refused add and unchecked after
                // a removal.
                row.setChecked(playList.contains(song));
            }
        });
        return convertView;
    }
}
