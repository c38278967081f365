/*
 * Builds a non-cancellable notice with a single OK button that opens the screen for entering the
 * reset code. With no negative button and Back disabled, OK is the only way to close it.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.R;

/**
 * Tells the user that a reset code was sent by e-mail; OK opens the screen that takes the code.
 */
public class PasswordResetSubmitDialog {

    public static PasswordResetSubmitDialog newInstance() {
        return new PasswordResetSubmitDialog();
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.PasswordResetSubmitDialog_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses the context captured in Build, so that context must still be usable
                        // to start a screen when OK is tapped.
                        UIManager.OpenResetPasswordEnterCodedActivity(context);
                    }
                });

        return builder.create();
    }
}
