/*
 * Runs the first-run tour as a ViewFlipper of pages stepped by a next button, with the sign-in
 * fragment placed in a frame of the layout. The skip button and a "login_success" local broadcast
 * both open the home screen and finish this activity, so back does not return to the tour.
 */
package com.belbefen.music.playrv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ViewFlipper;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Fragments.AuthFragment;

/**
 * The first-run tour: a few pages, the last with the sign-in form (AuthFragment); skip opens the
 * home screen, and so does a sign-in.
 */
public class ViewFlipperSampleActivity extends ActionBarActivity {

    private BroadcastReceiver loginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UIManager.OpenMainActivity(ViewFlipperSampleActivity.this);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_flipper_sample);

        // This is recorded before any page shows, so every way out of the tour, back included, has
        // already marked it passed.
        DataHolder.SetFlipperPassed(this);

        final ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.tour_view_flipper);
        final View nextButton = findViewById(R.id.tour_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showNext wraps from the last page to the first, and hiding the button on the
                // last page prevents that. With four pages, the third click shows index 3, which
                // equals getChildCount() - 1.
                viewFlipper.showNext();
                // The last page holds the sign-in form; from there only skip leads on.
                if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
                    nextButton.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.tour_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIManager.OpenMainActivity(ViewFlipperSampleActivity.this);
                finish();
            }
        });

        // The form is placed only on a fresh start. On recreation the fragment manager restores
        // it, and replacing it again would drop the restored form and its input.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.tour_login_frame_layout, AuthFragment.newInstance())
                    .commit();
        }

        // It is unregistered in onDestroy, not onPause, so a sign-in that completes while this
        // screen is paused still leads home.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginSuccess, new IntentFilter("login_success"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSuccess);
        super.onDestroy();
    }
}
