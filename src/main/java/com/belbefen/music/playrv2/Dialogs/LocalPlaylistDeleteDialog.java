/*
 * Builds a confirmation alert whose Delete button removes one row from the device's external audio
 * playlists, matched by the stored playlist's id, and then broadcasts "refresh_local_playlists" so
 * listening screens reload. newInstance stores the playlist, and Build must be called afterwards
 * to get the Dialog, which the caller shows.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.R;

/**
 * Confirms deleting a device playlist from the MediaStore.
 */
public class LocalPlaylistDeleteDialog {
    /**
     * Set only by newInstance; its id is read when Delete is pressed.
     */
    private LocalPlaylist playlist;

    public static LocalPlaylistDeleteDialog newInstance(final LocalPlaylist playlist) {
        LocalPlaylistDeleteDialog frag = new LocalPlaylistDeleteDialog();
        frag.playlist = playlist;
        return frag;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.UserPlaylistDeleteDialog_Message)
                .setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The id travels as a selection argument, not inside the where text;
                            // if the delete throws, the broadcast is skipped and the catch below
                            // logs the error and shows the generic error toast.
                            context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_local_playlists"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Utils.ShowErrorToastMessage(context);
                        }
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, null);

        // create does not show the dialog; Cancel has no listener, so it only dismisses.
        return builder.create();
    }
}
