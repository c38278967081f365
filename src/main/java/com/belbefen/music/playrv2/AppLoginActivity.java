/*
 * Hosts AuthFragment for signing in or up, and closes itself when a local "login_success"
 * broadcast arrives. The page type comes from the "type" intent extra, with Login when the extra
 * is absent, and it is put into the fragment's arguments before the fragment is attached.
 */
package com.belbefen.music.playrv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Fragments.AuthFragment;

/**
 * Sign-in or sign-up form ("type" = Enums.AuthPageType ordinal); closes once signed in.
 */
public class AppLoginActivity extends ActionBarActivity {

    private BroadcastReceiver loginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_login);

        // Runs only on first creation; after a recreation the fragment manager restores the
        // fragment with its arguments, so it is not built again.
        if (savedInstanceState == null) {
            AuthFragment authFragment = AuthFragment.newInstance();
            authFragment.getArguments().putInt("type", getIntent().getIntExtra("type", Enums.AuthPageType.Login.ordinal()));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.app_login_container, authFragment)
                    .commit();
        }

        // Stays registered until onDestroy rather than only while the screen is visible, so a
        // sign-in that finishes while this screen is in the background still closes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginSuccess, new IntentFilter("login_success"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginSuccess);
        super.onDestroy();
    }
}
