/*
 * Runs the email and password login form. Pressing Done in either field fires the login button's
 * click handler. That handler validates the input and shows the first problem as a toast; if the
 * input is valid, it disables the button, shows a preloader when the host is NewDrawerActivity and
 * hands the credentials to the auth service's PasswordSignIn. A "login_error" local broadcast,
 * registered in onCreate and removed in onDestroy, re-enables the button and hides the preloader.
 * The sign-up link acts according to the host. Inside AppLoginActivity it finishes that activity
 * and opens the sign-up activity. In any other host it replaces tour_login_frame_layout with an
 * AuthFragment in sign-up mode.
 */
package com.belbefen.music.playrv2.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.AppLoginActivity;
import com.belbefen.music.playrv2.Common.AppLocalStrings;
import com.belbefen.music.playrv2.Common.ButtonAnimations;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.NewDrawerActivity;
import com.belbefen.music.playrv2.R;

public class PasswordLoginFragment extends Fragment {

    // Fields
    private Button passwordLogin;

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// BROADCST RECEIVERS

    private BroadcastReceiver loginError = new BroadcastReceiver() {
        // This handler is the only way the form is unlocked again after a failed sign-in. Success
        // is not handled in this class.
        @Override
        public void onReceive(Context context, Intent intent) {

            //// Checks
            if(getActivity() == null)
                return;

            // Run on UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Update UI
                    passwordLogin.startAnimation(new ButtonAnimations().GetAlphaUp());
                    // Reverses the alpha-down animation and disabling applied when the sign-in
                    // started.
                    passwordLogin.setEnabled(true);

                    // The exact class is compared, so a subclass of NewDrawerActivity would not
                    // get its preloader hidden.
                    if (getActivity().getClass().equals(NewDrawerActivity.class))
                        ((NewDrawerActivity)getActivity()).HideCenterPreloader();
                }
            });
        }
    };

    //// ////// //// ////// //// ////// //// ////// ////// //// ////// ////// //// ////// ////// ////// ////// //// ////// ////// //// ////// //// ////// ////// //// //// ////////////////
    /// OVERRIDE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering in onCreate and unregistering in onDestroy keeps the receiver live for the
        // fragment's whole lifetime, not only while it is visible.
        super.onCreate(savedInstanceState);

        /// Register receivers
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginError,
                new IntentFilter("login_error"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /// Init UI
        View rootLayout = inflater.inflate(R.layout.fragment_password_login, container, false);

        // Find buttons
        TextView signUp = (TextView)rootLayout.findViewById(R.id.password_login_sign_in);
        TextView forgotPassword = (TextView) rootLayout.findViewById(R.id.password_login_forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIManager.OpenResetPasswordActivity(getActivity());
            }
        });
        // Click on 'SIgn Up' btn listener
        signUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The exact class is compared, so only AppLoginActivity takes the finish-and-open
                // path; every other host gets the in-place fragment swap.
                if (getActivity().getClass().equals(AppLoginActivity.class)){
                    getActivity().finish();
                    UIManager.OpenSignUpActivity(getActivity());
                } else {

                    //// Open new fragment

                    /// Init auth fragment and send 'Registration(1)' type
                    AuthFragment authFragment = AuthFragment.newInstance();
                    Bundle arguments = new Bundle();
                    // The page type is sent as the enum's ordinal under the key "type", so
                    // reordering AuthPageType changes the value sent.
                    arguments.putInt("type", Enums.AuthPageType.SignUp.ordinal());
                    authFragment.setArguments(arguments);

                    // commitAllowingStateLoss lets the swap proceed even after the activity has
                    // saved its state, at the price of the swap possibly being lost if that state
                    // is restored.
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.tour_login_frame_layout, authFragment)
                            .commitAllowingStateLoss();
                }
            }
        });

        /// Email field
        final EditText emailEditText = (EditText) rootLayout.findViewById(R.id.password_login_email);
        /// Password field
        final EditText passwordEditText = (EditText) rootLayout.findViewById(R.id.password_login_password);
        // Set on done action listener
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning false leaves the event unconsumed, so
                // the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    passwordLogin.callOnClick();
                return false;
            }
        });

        // Load last user login name if exists
        String lastLoginUserName = DataHolder.GetUserLastLoginEmail(getActivity());
        // GetUserLastLoginEmail must return a non-null string; an empty result leaves the field
        // blank.
        if (!lastLoginUserName.isEmpty())
            emailEditText.setText(lastLoginUserName);

        // Set on done action listener
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    passwordLogin.callOnClick();
                return false;
            }
        });

        // Login button
        passwordLogin = (Button) rootLayout.findViewById(R.id.password_login_login);

        // Click on login btn listener
        passwordLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // msg keeps only the first failure: each later check fires only while msg is still
                // empty.
                String msg = "";

                String password = passwordEditText.getText().toString();
                // The email is trimmed and the password is not, so leading or trailing spaces
                // count toward the password's length.
                String email = emailEditText.getText().toString().trim();

                /// Checks
                // Check email
                if (email == null || email.isEmpty() || !Utils.isValidEmail(email)){
                    msg = getActivity().getString(R.string.UserLoginPage_InvalidEmailAddress);
                }

                // Check password
                if (password.isEmpty() && msg.isEmpty())
                    msg = getActivity().getString(R.string.PleaseEnterYourPassword);

                // For example, "abc12" has 5 characters and gets the minimum-length message, while
                // an empty password has already been caught by the previous check.
                if (password.length() < 6 && msg.isEmpty())
                    msg = getActivity().getString(R.string.YourPasswordMustHaveAtLeastXCharacters);

                //// There are some errors in form
                if (!msg.isEmpty())
                    Utils.ShowToastMessage(getActivity(), AppLocalStrings.getLocalizedString(msg));

                //// No errors
                else {

                    // Update UI
                    getActivity().runOnUiThread(new Runnable() {
                        // This already runs on the UI thread inside the click handler, so the
                        // Runnable executes at once, before PasswordSignIn is called.
                        @Override
                        public void run() {
                            passwordLogin.startAnimation(new ButtonAnimations().GetAlphaDown());
                            passwordLogin.setEnabled(false);

                            // Show preloader
                            if (getActivity().getClass().equals(NewDrawerActivity.class))
                                ((NewDrawerActivity)getActivity()).ShowCenterPreloader();
                        }
                    });

                    // Failure comes back here only through the "login_error" broadcast, which
                    // restores the button.
                    DataHolder.getAuthService().PasswordSignIn(email, password);
                }
            }
        });

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /// Unregister receivers
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginError);
    }
}
