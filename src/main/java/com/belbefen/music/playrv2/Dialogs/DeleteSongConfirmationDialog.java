/*
 * Confirmation dialog for deleting a song from a playlist. Delete calls the song's own
 * deleteAndUpdatePosition with its position minus one and the playlist data. It then broadcasts
 * "close_player_action_occurred" and "MEDIA_PLAYER_DATA_SOURCE_CHANGED". Cancel sends only the
 * first broadcast, so its receivers are notified whichever button is pressed.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.R;

public class DeleteSongConfirmationDialog {
    private Song song;
    private PlayListData playListData;

    public static DeleteSongConfirmationDialog newInstance(final Song song, final PlayListData playListData) {
        DeleteSongConfirmationDialog frag = new DeleteSongConfirmationDialog();
        frag.song = song;
        frag.playListData = playListData;
        return frag;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.MessageBox_DeleteTrackConfirmation)
                .setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes one less than the song's stored position, so a song at position 3
                        // is passed as 2.
                        song.deleteAndUpdatePosition(song.getPosition() - 1, playListData, context);
                        // This broadcast is sent on both buttons, while the data-source broadcast
                        // below is sent only when a song was actually deleted.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel still sends the close broadcast, matching the Delete path,
                        // without signalling any data change.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
                    }
                });

        return builder.create();
    }
}
