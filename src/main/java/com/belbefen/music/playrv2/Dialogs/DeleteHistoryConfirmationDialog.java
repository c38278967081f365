/*
 * Confirmation dialog for clearing search history. Clear calls clearHistory on the given fragment
 * and empties the autocomplete field; Cancel only closes. newInstance just stores the two
 * references, and Build must be called to get a Dialog to show.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;

import com.belbefen.music.playrv2.Fragments.HistoryListFragment;
import com.belbefen.music.playrv2.R;

public class DeleteHistoryConfirmationDialog {
    private HistoryListFragment historyListFragment;
    private AutoCompleteTextView myAutoComplete;

    public static DeleteHistoryConfirmationDialog newInstance(final HistoryListFragment historyListFragment, final AutoCompleteTextView autoCompleteTextView) {
        DeleteHistoryConfirmationDialog frag = new DeleteHistoryConfirmationDialog();
        frag.historyListFragment = historyListFragment;
        frag.myAutoComplete = autoCompleteTextView;
        return frag;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.SearchPage_ClearSearchHistory)
                .setPositiveButton(R.string.Button_Clear, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Either reference may be null, and each null one is skipped, so the
                        // dialog works with only a fragment or only a text field.
                        if (historyListFragment != null) {
                            historyListFragment.clearHistory();
                        }

                        if (myAutoComplete != null) {
                            // Clears the typed query along with the stored history.
                            myAutoComplete.setText("");
                        }

                    }
                })
                .setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                    // The empty listener adds no action; the alert dialog still closes when the
                    // button is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }
}
