/*
 * Builds a delete confirmation for a user playlist. On Delete it passes the stored position,
 * context and playlist to PlayList.deleteAndUpdatePosition, then broadcasts "refresh_playlists"
 * and "change_playlists_counter_occured" in that order. The caller shows the returned dialog.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.R;

/**
 * Confirms deleting a user playlist; the rest are renumbered and the lists and tab counts refresh.
 */
public class UserPlaylistDeleteDialog {
    private PlayList playList;
    /**
     * The position supplied by the caller, handed to the delete call as is.
     */
    private int position;

    public static UserPlaylistDeleteDialog newInstance(final PlayList playList, final int position) {
        UserPlaylistDeleteDialog frag = new UserPlaylistDeleteDialog();
        frag.playList = playList;
        frag.position = position;
        return frag;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.UserPlaylistDeleteDialog_Message)
                .setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The broadcasts follow the delete so receivers reload after it returns;
                        // if the delete throws, neither is sent.
                        PlayList.deleteAndUpdatePosition(position, context, playList);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("change_playlists_counter_occured"));
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, null);

        return builder.create();
    }
}
