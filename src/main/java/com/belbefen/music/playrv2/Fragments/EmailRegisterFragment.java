/*
 * Email sign-up form. The sign-up button checks the email and password locally, then calls the
 * auth service's EmailRegistration. After that call it dims and disables the button and, inside
 * NewDrawerActivity, shows the center preloader. A "login_error" local broadcast undoes this: it
 * re-enables the button and hides the preloader. The receiver stays registered from onCreate to
 * onDestroy, not only while resumed. The "log in" link either finishes AppLoginActivity and opens
 * the login screen, or replaces this fragment with a login-type AuthFragment in the tour frame.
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

public class EmailRegisterFragment extends Fragment {
    /**
     * Kept as a field because the loginError receiver re-enables it; it is set in onCreateView.
     */
    private Button emailRegisterSignIn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the fragment's whole life and removed in onDestroy, so an error arriving
        // while the fragment is stopped still resets the button.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginError, new IntentFilter("login_error"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_register, container, false);

        ((TextView) view.findViewById(R.id.email_register_log_in)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exact class match, so a subclass of AppLoginActivity takes the fragment-swap
                // branch.
                if(getActivity().getClass().equals(AppLoginActivity.class)){
                    // finish() only schedules the activity's end, so getActivity() on the next
                    // line still returns it to start the login screen from.
                    getActivity().finish();
                    UIManager.OpenLoginActivity(getActivity());
                }else {
                    AuthFragment authFragment = AuthFragment.newInstance();
                    Bundle data = new Bundle();
                    // The page type is passed as the enum's ordinal under the "type" argument.
                    data.putInt("type", Enums.AuthPageType.Login.ordinal());
                    authFragment.setArguments(data);
                    // commitAllowingStateLoss lets the swap happen even after the activity saved
                    // its state, at the cost of the change being lost if that state is restored.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.tour_login_frame_layout, authFragment).commitAllowingStateLoss();
                }
            }
        });

        final EditText emailField = (EditText)view.findViewById(R.id.email_register_email);
        final EditText passwordField = (EditText)view.findViewById(R.id.email_register_password);

        emailRegisterSignIn = (Button)view.findViewById(R.id.email_register_sign_in);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key on the password field submits the form. Returning false
                // leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    emailRegisterSignIn.callOnClick();
                }
                return false;
            }
        });
        emailRegisterSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String password = passwordField.getText().toString();
                // Only the email is trimmed; spaces in the password count toward its length.
                String email = emailField.getText().toString().trim();

                // Each later check runs only while error is still empty, so only the first failure
                // is shown. For example, an empty email with an empty password reports just the
                // invalid-email message.
                String error = "";
                if (email.isEmpty()){
                    error = view.getContext().getString(R.string.UserLoginPage_InvalidEmailAddress);
                }

                if (password.isEmpty() && error.isEmpty()){
                    error = view.getContext().getString(R.string.PeaseEnterYourPassword);
                }

                if (!Utils.isValidEmail(email) && error.isEmpty()) {
                    error = view.getContext().getString(R.string.UserLoginPage_InvalidEmailAddress);
                }

                // Example: "abc12" has length 5 and gets the minimum-length message.
                if (password.length() < 6 && error.isEmpty()){
                    error = view.getContext().getString(R.string.YourPasswordMustHaveAtLeastXCharacters);
                }

                if (!error.isEmpty()){
                    Utils.ShowToastMessage(getActivity(), AppLocalStrings.getLocalizedString(error));
                } else {

                    // Only the failure path is handled here, through the "login_error" broadcast;
                    // the button stays disabled until such a broadcast or a screen change.
                    DataHolder.getAuthService().EmailRegistration(email, password);
                    // The click already runs on the UI thread, so runOnUiThread executes this
                    // block at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emailRegisterSignIn.startAnimation(new ButtonAnimations().GetAlphaDown());
                            emailRegisterSignIn.setEnabled(false);
                            // Only an exact NewDrawerActivity host has the center preloader.
                            if (getActivity().getClass().equals(NewDrawerActivity.class)) {
                                ((NewDrawerActivity) getActivity()).ShowCenterPreloader();
                            }
                        }
                    });
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginError);
    }

    private BroadcastReceiver loginError = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {


            // getActivity() returns null once the fragment is detached; the check skips the UI
            // reset then.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emailRegisterSignIn.startAnimation(new ButtonAnimations().GetAlphaUp());
                        emailRegisterSignIn.setEnabled(true);
                        if (getActivity().getClass().equals(NewDrawerActivity.class)) {
                            ((NewDrawerActivity) getActivity()).HideCenterPreloader();
                        }
                    }
                });
            }
        }
    };
}
