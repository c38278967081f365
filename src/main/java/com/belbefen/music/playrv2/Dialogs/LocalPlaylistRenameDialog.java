/*
 * Shows a one-line prompt prefilled with the playlist's current name. On OK or the keyboard's Done
 * it checks the trimmed name and writes it to the MediaStore playlists table. Build calls show
 * itself before wiring the OK button, because the button only exists once the dialog is shown.
 * That listener replaces the dialog's default dismissing one, so a refused name leaves the prompt
 * open. After a successful update the in-memory playlist takes the new name,
 * "refresh_local_playlists" is broadcast and onRenamed runs.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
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
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.R;

/**
 * Prompts for a new name of a device playlist and renames it in the MediaStore; Build shows the
 * dialog itself, and onRenamed (may be null) runs after a rename.
 */
public class LocalPlaylistRenameDialog {
    private LocalPlaylist playlist;
    /**
     * When the update throws, this callback is not run.
     */
    private Runnable onRenamed;

    public static LocalPlaylistRenameDialog newInstance(final LocalPlaylist playlist, final Runnable onRenamed) {
        LocalPlaylistRenameDialog frag = new LocalPlaylistRenameDialog();
        frag.playlist = playlist;
        frag.onRenamed = onRenamed;
        return frag;
    }

    public Dialog Build(final Context context) {
        View prompt = LayoutInflater.from(context).inflate(R.layout.prompt, null);
        final EditText userInput = (EditText) prompt.findViewById(R.id.editTextDialogUserInput);
        userInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userInput.setSingleLine(true);
        // Caps names at 50 characters while typing.
        userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        userInput.setText(playlist.getName());
        // Puts the cursor after the prefilled name.
        userInput.setSelection(userInput.getText().length());

        // setCancelable(false) stops Back and outside taps from closing the prompt; the OK
        // listener is null here because the real one is attached after show.
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(prompt)
                .setPositiveButton(context.getString(R.string.Button_OK), null)
                .setNegativeButton(context.getString(R.string.Button_Cancel), null)
                .create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = userInput.getText().toString().trim();
                // Whitespace-only input trims to empty and is refused with a toast; return skips
                // the dismiss, so the prompt stays open.
                if (name.length() <= 0) {
                    Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                    return;
                }
                // Only a match on another playlist blocks the rename; finding this playlist itself
                // passes, so submitting "Road" unchanged for a playlist named "Road" just rewrites
                // the same name.
                LocalPlaylist sameName = LocalPlaylist.FindByName(name);
                if (sameName != null && !sameName.getPlaylistId().equals(playlist.getPlaylistId())) {
                    Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                    return;
                }
                try {
                    ContentValues values = new ContentValues(1);
                    values.put(MediaStore.Audio.Playlists.NAME, name);
                    context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                            MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
                    // The in-memory object changes only after the update call returns without
                    // throwing.
                    playlist.setName(name);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_local_playlists"));
                    if (onRenamed != null) {
                        onRenamed.run();
                    }
                } catch (Exception ex) {
                    // On failure the error is logged and the error toast shown, and the code still
                    // falls through to dismiss.
                    ex.printStackTrace();
                    Utils.ShowErrorToastMessage(context);
                }
                // Reached after both success and failure; only the two validation returns keep the
                // prompt open.
                alertDialog.dismiss();
            }
        });

        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done goes through the same checks as OK by clicking the button programmatically;
                // returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });
        // Returned already showing, so the caller need not call show.
        return alertDialog;
    }
}
