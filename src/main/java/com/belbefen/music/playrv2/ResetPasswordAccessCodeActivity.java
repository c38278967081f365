/*
 * Second step of the password reset, hosting EnterCodeFragment in the same reset_password layout
 * that the first step uses.
 */
package com.belbefen.music.playrv2;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.belbefen.music.playrv2.Fragments.EnterCodeFragment;

/**
 * Forgot password, second step: the e-mailed code and the new password.
 */
public class ResetPasswordAccessCodeActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // After recreation the framework restores the fragment, and running this again would
        // replace it with a fresh one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.reset_password_container, EnterCodeFragment.newInstance("", ""))
                    .commit();
        }
    }
}
