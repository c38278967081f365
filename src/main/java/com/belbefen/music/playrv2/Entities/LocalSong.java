/*
 * A Song subtype holding one routine that deletes a song from a MediaStore playlist and keeps the
 * in-memory PlayListData in DataHolder consistent. The routine shifts positions, updates the
 * currently played song's position, and then either replays or closes the player and track screens
 * through local broadcasts.
 */
package com.belbefen.music.playrv2.Entities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belbefen.music.playrv2.AppData.DataHolder;

import java.util.ArrayList;

public class LocalSong extends Song {

    /**
     * Any exception is logged and swallowed, so changes made before the failure are not undone.
     */
    public static void DeleteAndUpdatePosition(Song song, Long playlistId, Context context) {

        try {
            LocalPlaylist playlist = LocalPlaylist.GetPlaylistById(playlistId);
            if (playlist != null) {

                // find song, delete it, set position to all of them

                playlist.RemoveSong(song, context);

                PlayListData data = DataHolder.getPlayListData();

                // In-memory tracks are touched only when the loaded PlayListData belongs to this
                // playlist.
                if (data != null && data.playLisId.equals(playlist.getPlaylistId())) {

                    ArrayList<Song> tracks = data.getTracks();
                    ArrayList<Song> toRemove = new ArrayList<>();
                    Song currPlayed = DataHolder.getCurrentlyPlayed();
                    int positionOfSong = -1;

                    // Once the removed song is found, every later track moves down by one:
                    // removing position 3 of 5 turns positions 4 and 5 into 3 and 4. The current
                    // song's position is then copied from its updated entry.
                    for (Song s : tracks) {
                        // find and delete song,update others
                        // if deleted current need update reference;

                        if (positionOfSong != -1) {
                            s.setPosition(s.getPosition() - 1);
                        } else if (s.getPath().equals(song.getPath())) {
                            toRemove.add(s);
                            positionOfSong = s.getPosition();
                        }

                        if (currPlayed != null) {
                            if (s.getPath().equals(currPlayed.getPath())) {
                                currPlayed.setPosition(s.getPosition());
                            }
                        }
                    }

                    // Removal happens after the loop because removing inside the for-each would
                    // throw ConcurrentModificationException.
                    for (Song s : toRemove) {
                        tracks.remove(s);
                    }

                    data.setTracks(tracks);
                    DataHolder.setPlayListData(data);

                    // if the removed song is playing, close the player when the list is empty, otherwise play the song now at the same index
                    if (DataHolder.getMusicService() != null) {
                        if (DataHolder.getCurrentlyPlayed() != null) {
                            if (DataHolder.getCurrentlyPlayed().getPath().equals(song.getPath())) {
                                if (tracks.size() == 0)
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remove_player_event_occured"));
                                else
                                    DataHolder.getMusicService().PlaySameIndex(false);
                            }
                        }
                    }
                }

                // Recounts from MediaStore after the delete; an empty playlist broadcasts
                // close_tracks_activity.
                if (playlist.GetTotalSongsCounter(context.getContentResolver()) == 0)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_tracks_activity"));
            }
        } catch (Exception ex) {
            Log.e("EXCEPTION", ex.toString());
        }
    }
}
