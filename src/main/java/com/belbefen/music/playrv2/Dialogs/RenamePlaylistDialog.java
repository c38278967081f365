/*
 * Shows a one-line prompt prefilled with the user playlist's name, then saves a checked new name
 * through the playlist entity and broadcasts "refresh_playlists". Unlike the device-playlist
 * rename, Build does not show the dialog. The OK listener is attached in an OnShowListener, once
 * the button exists, and it replaces the default dismissing behaviour. Apostrophes are stripped
 * from the input before any check.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.R;

/**
 * Prompts for a new name of a user playlist; empty names and names of other playlists are refused.
 */
public class RenamePlaylistDialog {
    /**
     * Set once by newInstance; renamed and saved in place, so the caller's object sees the new
     * name.
     */
    private PlayList playList;

    public static RenamePlaylistDialog newInstance(final PlayList playList) {
        RenamePlaylistDialog frag = new RenamePlaylistDialog();
        frag.playList = playList;
        return frag;
    }

    public Dialog Build(final Context context) {
        View prompt = LayoutInflater.from(context).inflate(R.layout.prompt, null);
        final EditText userInput = (EditText) prompt.findViewById(R.id.editTextDialogUserInput);
        userInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userInput.setSingleLine(true);
        // Caps names at 50 characters while typing.
        userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        userInput.setText(playList.getName());
        userInput.setSelection(userInput.getText().length());

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(prompt)
                .setPositiveButton(context.getString(R.string.Button_OK), null)
                .setNegativeButton(context.getString(R.string.Button_Cancel), null)
                .create();

        // The button's own listener is set once shown, so invalid input keeps the dialog open.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Apostrophes are removed before trimming, so " 'Mix' " becomes "Mix", and
                        // input made only of apostrophes and spaces counts as empty; a saved name
                        // never contains an apostrophe.
                        String name = userInput.getText().toString().replace("'", "").trim();
                        if (name.length() <= 0) {
                            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                            return;
                        }
                        // Looks up the cleaned name; only a different playlist's match is refused,
                        // so saving the current name unchanged passes.
                        PlayList sameName = PlayList.findByName(name);
                        if (sameName != null && !sameName.getId().equals(playList.getId())) {
                            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                            return;
                        }
                        // Sets the name on the caller's object before persisting it; the broadcast
                        // follows so lists reload the saved value.
                        playList.setName(name);
                        playList.save();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
                        // The only dismissal on OK; each refusal returns before it.
                        alertDialog.dismiss();
                    }
                });
            }
        });

        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Runs the listener attached on show, so Done applies the same checks as OK.
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
        // The caller must show this dialog, and the OK listener is attached at that moment.
        return alertDialog;
    }
}
