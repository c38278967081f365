/*
 * Confirmation dialog for deleting a local song from a playlist. Delete calls
 * LocalSong.DeleteAndUpdatePosition with the playlist id, then sends two local broadcasts so that
 * listeners can refresh their play state and media source. Cancel only closes. Build returns the
 * Dialog without showing it.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.belbefen.music.playrv2.Entities.LocalSong;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.R;

public class DeleteLocalSongConfirmationDialog {
    private Song song;
    private Long playlistId;

    public static DeleteLocalSongConfirmationDialog newInstance(final Song song, final Long playlistId) {
        DeleteLocalSongConfirmationDialog frag = new DeleteLocalSongConfirmationDialog();
        frag.song = song;
        frag.playlistId = playlistId;
        return frag;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.MessageBox_DeleteTrackConfirmation)
                .setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The deletion runs before the broadcasts, so receivers that reload data
                        // see the song already removed.
                        LocalSong.DeleteAndUpdatePosition(song, playlistId, context);
                        // LocalBroadcastManager delivers these intents only to receivers
                        // registered in this app's own process.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("play_state_changed"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }
}
