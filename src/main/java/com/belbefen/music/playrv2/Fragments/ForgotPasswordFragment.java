/*
 * First step of a password reset. The email field is prefilled with the address DataHolder holds.
 * On a tap, a non-empty entry is trimmed and saved back to DataHolder, and the auth service's
 * send-email runnable runs on a new thread. EnterCodeFragment later reads that saved address to
 * submit the code, so this save links the two steps. The button dims on each tap and fades back
 * once the send finishes.
 */
package com.belbefen.music.playrv2.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.ButtonAnimations;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.R;

public class ForgotPasswordFragment extends Fragment {

    private Button sendButton;

    /**
     * Starts as the stored email and is replaced with the trimmed entry on each accepted tap.
     */
    private String email = "";

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }

    public static ForgotPasswordFragment newInstance(String userEmail, String errorMsg) {
        return new ForgotPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        sendButton = (Button) rootView.findViewById(R.id.reset_password_reset_button);

        final EditText emailField = (EditText) rootView.findViewById(R.id.reset_password_email_field);

        email = DataHolder.GetUserEmail(getActivity());
        // An empty stored email leaves the field blank for the user to fill.
        if (!email.isEmpty()) {
            emailField.setText(email);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButton.startAnimation(new ButtonAnimations().GetAlphaDown());
                String emailFieldEmail = emailField.getText().toString();
                // Only emptiness is checked, and before trimming, so "   " passes and is saved as
                // the empty string.
                if (emailFieldEmail.isEmpty()) {
                    Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.UserLoginPage_InvalidEmailAddress));
                } else {
                    email = emailField.getText().toString().trim();
                    // Saved before sending so the code-entry step reads this same address from
                    // DataHolder.
                    DataHolder.SaveUserEmail(email, getActivity());

                    // The runnable is built on the UI thread with the activity and run later on
                    // the worker thread.
                    final Runnable sendEmail = DataHolder.getAuthService().CreateSendEmailRunnable(email, getActivity());
                    // The send runs off the UI thread; the button fades back once it finishes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendEmail.run();
                            // The fragment may be detached once the send returns; then the
                            // fade-back is skipped.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendButton.startAnimation(new ButtonAnimations().GetAlphaUp());
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
