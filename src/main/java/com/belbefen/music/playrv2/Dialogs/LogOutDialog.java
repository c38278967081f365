/*
 * Builds a sign-out confirmation whose positive button calls the shared auth service's SignOut
 * with the flag captured by newInstance. Build only creates the dialog, so the caller shows it.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.R;

/**
 * Confirms signing out; backupUserData uploads the user's playlists before they are cleared.
 */
public class LogOutDialog {
    /**
     * Set once in newInstance and passed unchanged to SignOut.
     */
    private boolean backupUserData;

    public static LogOutDialog newInstance(final boolean backupUserData) {
        LogOutDialog frag = new LogOutDialog();
        frag.backupUserData = backupUserData;
        return frag;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.LogOutDialog_Message)
                .setPositiveButton(R.string.AboutPage_SignOut, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs on the button press; the alert then closes as usual for its
                        // buttons.
                        DataHolder.getAuthService().SignOut(backupUserData);
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, null);

        return builder.create();
    }
}
