/*
 * First step of the password reset, hosting ForgotPasswordFragment in the reset_password
 * container.
 */
package com.belbefen.music.playrv2;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.belbefen.music.playrv2.Fragments.ForgotPasswordFragment;

/**
 * Forgot password: the e-mail to send the reset code to.
 */
public class ResetPasswordActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Only on first creation; a recreated activity keeps its restored fragment and the state
        // in it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.reset_password_container, ForgotPasswordFragment.newInstance("", ""))
                    .commit();
        }
    }
}
