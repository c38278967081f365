/*
 * Counts app launches in the "appRater" preferences and, once the count reaches a threshold from
 * DataHolder, shows a five-star rating dialog. Showing the dialog resets the count, so a dialog
 * closed without rating reappears after another threshold's worth of launches. Any rating the user
 * picks sets "isRateProcessed", which stops counting and showing for good. A threshold of zero
 * turns the rater off.
 */
package com.belbefen.music.playrv2.CustomUiControls;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.R;

public class AppRater {
    public static void appLaunch(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("appRater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int ShowRaterAltertAfteNumberOfAppStarts = DataHolder.GetRaterShowAfterAppLaunches(mContext);

        // Counting runs only while no rating has been given and the threshold is nonzero.
        if (!prefs.getBoolean("isRateProcessed", false) && (ShowRaterAltertAfteNumberOfAppStarts != 0)) {
            // With a threshold of 5, launches 1 to 4 just store the count. Launch 5 shows the
            // dialog, and showDialog then puts 0 on the same editor; as the later put, the 0 is
            // what gets saved.
            Long launch_count = prefs.getLong("launchCount", 0) + 1;
            editor.putLong("launchCount", launch_count);
            if (launch_count >= ShowRaterAltertAfteNumberOfAppStarts) {
                // A failure while building the dialog is only logged. If it happens before
                // showDialog resets the count, the raised count is still committed, so the dialog
                // is tried again on the next launch.
                try {
                    showDialog(mContext, editor);
                } catch (Exception ex) {
                    Log.e("RATER", ex.toString());
                }

            }
            editor.commit();
        }
    }

    private static void showDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final String appPackageName = mContext.getPackageName();
        final Dialog dialog = new Dialog(mContext);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.app_rating, null);

        LinearLayout raterLayout = (LinearLayout) view.findViewById(R.id.rater_layout);
        RatingBar rate = (RatingBar) view.findViewById(R.id.rating_bar);

        rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Ignores rating changes that did not come from the user, such as those made in
                // code.
                if (fromUser) {
                    // Only ratings of 4 or 5 open the store page: the market URI first, then the
                    // web page if no app handles that URI.
                    if (rating >= 4) {
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                        } catch (ActivityNotFoundException anfe) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +appPackageName)));
                        }
                    }
                    // Marks the rater as processed whatever the rating, so users who give 1 to 3
                    // stars are not asked again either.
                    editor.putBoolean("isRateProcessed", true);
                    editor.commit();
                    dialog.dismiss();
                    // Tracking custom event
                    Utils.SendGoogleEvent("", "App Rater", "Rater click", String.valueOf(rating), mContext);
                }
            }
        });
        rate.setNumStars(5);
        // Five stars with a step of 1 keep the reported rating a whole number from 1 to 5, which
        // is what the ">= 4" check compares.
        rate.setStepSize(1);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(raterLayout);
        dialog.show();
        // Resets the count as soon as the dialog is shown, whether or not the user goes on to
        // rate.
        editor.putLong("launchCount", 0);
        editor.commit();
        Utils.SendGoogleEvent("", "App Rater", "Rater show", "X", mContext);
    }

}
