package com.belbefen.music.playrv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.UIManager;

/**
 * The launcher (the application class has started the background services): syncs the app
 * settings and the catalogue, then opens the tour on the first run or the main screen. Sign-in
 * and sign-out reopen it and close it with their events.
 */
public class SplashActivity extends ActionBarActivity {

    private BroadcastReceiver closeSplashEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private BroadcastReceiver closeSplashAndOpenActivityEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The main screen is opened before finish so the app is not left with no screen.
            UIManager.OpenMainActivity(SplashActivity.this);
            finish();
        }
    };

    private Runnable openNextScreen = new Runnable() {
        @Override
        public void run() {
            // A close event may have finished the splash while the settings were loading.
            if (isFinishing())
                return;

            if (!DataHolder.GetFlipperPassed(SplashActivity.this)) {
                UIManager.OpenTour(SplashActivity.this);
            } else {
                UIManager.OpenMainActivity(SplashActivity.this);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Both receivers are registered before the loading thread starts, so a close event that
        // arrives during loading is still caught.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeSplashEvent, new IntentFilter("close_splash_event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(closeSplashAndOpenActivityEvent, new IntentFilter("close_splash_and_open_activity_event"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This call blocks until the settings are parsed, so it runs off the UI
                    // thread.
                    DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();
                } catch (InterruptedException e) {
                    // If interrupted, the splash still moves on to the next screen.
                    e.printStackTrace();
                }
                // Opening screens and calling finish must happen on the UI thread.
                runOnUiThread(openNextScreen);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered to match their registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeSplashEvent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeSplashAndOpenActivityEvent);
        super.onDestroy();
    }
}
