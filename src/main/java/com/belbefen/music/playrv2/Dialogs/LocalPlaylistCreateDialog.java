/*
 * Prompts for a name and creates a MediaStore audio playlist with it, then broadcasts
 * "refresh_local_playlists" so listeners can reload their lists. Names are trimmed and limited to
 * 50 characters. Empty names and names that LocalPlaylist.FindByName already finds are rejected
 * with a toast, and the dialog stays open. The OK button and the keyboard Done action run the same
 * checks. Build shows the dialog itself before returning it.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.LocalPlaylist;
import com.belbefen.music.playrv2.R;

public class LocalPlaylistCreateDialog {
    public static LocalPlaylistCreateDialog newInstance() {
        return new LocalPlaylistCreateDialog();
    }

    public Dialog Build(final Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View prompt = li.inflate(R.layout.prompt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With cancel disabled, the back key and outside touches do nothing, so only Cancel or a
        // successful create closes the prompt.
        builder.setCancelable(false);
        builder.setView(prompt);
        final EditText userInput = (EditText) prompt.findViewById(R.id.editTextDialogUserInput);
        userInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userInput.setSingleLine(true);
        builder
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.Button_OK), null)
                .setNegativeButton(context.getString(R.string.Button_Cancel), null);

        // getButton returns the button only after show(). Setting its OnClickListener replaces the
        // dialog's own handler, which would close the dialog on every tap, so an invalid name
        // keeps the prompt open.
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = userInput.getText().toString().trim();
                // Trimming first means input such as "   " counts as empty and gets the empty-name
                // toast.
                if (name.length() <= 0) {
                    Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                } else {
                    // A name that FindByName already matches gets the duplicate toast, and no
                    // second playlist is created.
                    if (LocalPlaylist.FindByName(name) != null) {
                        Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                    } else {
                        createPlaylist(name, context);
                        alertDialog.dismiss();
                    }
                }
            }
        });

        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true on a rejected name consumes the Done action, so the keyboard and
                // prompt stay up for another try.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = userInput.getText().toString().trim();
                    if (name.length() <= 0) {
                        Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                        return true;
                    } else {
                        if (LocalPlaylist.FindByName(name) != null) {
                            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                            return true;
                        } else {
                            createPlaylist(name, context);
                            alertDialog.cancel();
                        }
                    }
                }
                // Other actions, and the success path after the cancel above, return false and
                // leave default handling to the view.
                return false;
            }
        });

        // The length filter stops input at 50 characters, so longer names are never typed into the
        // field.
        userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50) //maximum 50 characters
        });

        // Asks for the soft keyboard 200 ms after show(), once the dialog has had time to lay out
        // the field.
        userInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, 0);
            }
        }, 200);
        return alertDialog;
    }

    /**
     * Inserts a single row holding only the name. If the insert throws
     * UnsupportedOperationException, or any other step throws, an error toast is shown. If the
     * insert returns null, nothing is shown and nothing is broadcast.
     */
    private void createPlaylist(String playlistName, Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri newPlaylistUri = null;
            ContentValues contentValue = new ContentValues(1);
            contentValue.put(MediaStore.Audio.Playlists.NAME, playlistName);

            try {
                newPlaylistUri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValue);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                Utils.ShowErrorToastMessage(context);
            }

            // The refresh broadcast is sent only when the insert returned a URI for the new
            // playlist.
            if (newPlaylistUri != null) {
                // refresh local playlists
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_local_playlists"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.ShowErrorToastMessage(context);
        }
    }
}
