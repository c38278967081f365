/*
 * Builds a non-cancelable alert from a Notification, whose single button opens a store page. The
 * page is for the package named in the notification's URL field, or for this app when that field
 * is empty. Showing and clicking each send a tracking event through Utils. newInstance must supply
 * the notification before Build is called, and Build returns the Dialog rather than showing it.
 */
package com.belbefen.music.playrv2.Dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.belbefen.music.playrv2.Common.AppLocalStrings;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Entities.Notification;

public class BlockUpdatePrompt extends DialogFragment
{
    /**
     * Set only by newInstance; Build dereferences it, so an instance created any other way fails
     * when Build runs.
     */
    private Notification notification;

    public static BlockUpdatePrompt newInstance(final Notification blockNotification)
    {
        BlockUpdatePrompt frag = new BlockUpdatePrompt();
        frag.notification = blockNotification;
        return frag;
    }

    public Dialog Build(final Context context)
    {


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // This raw message is replaced by the localized one set at the end of the chain, since the
        // later setMessage wins.
        builder.setMessage(notification.getMessage())
                .setPositiveButton(AppLocalStrings.getLocalizedString(notification.getActionButtonName()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String packageName;
                        // The URL field is treated as a package name; null or empty falls back to
                        // this app's own package.
                        if(notification.getUrl() != null && !notification.getUrl().isEmpty())
                        {
                            packageName = notification.getUrl();
                        }
                        else
                        {
                            packageName = context.getPackageName();
                        }

                        // Tries the market URI first and falls back to the web page. The finally
                        // block logs the click even if the fallback also throws.
                        try
                        {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        }
                        catch (ActivityNotFoundException anfe)
                        {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        finally
                        {
                            Utils.SendGoogleEvent("", "System Notifications", "Block notification", "Click", context);
                        }
                    }
                })
                .setTitle(AppLocalStrings.getLocalizedString(notification.getTitle()))
                .setMessage(AppLocalStrings.getLocalizedString(notification.getMessage()));
        // With cancel disabled, the back key and outside touches cannot close the dialog; only its
        // single button does.
        builder.setCancelable(false);

        Utils.SendGoogleEvent("", "System Notifications", "Block notification", "Show", context);
        return builder.create();
    }
}
