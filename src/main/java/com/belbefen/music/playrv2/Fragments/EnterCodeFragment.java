/*
 * Second step of a password reset, built on the framework Fragment class. The user enters the
 * emailed code and a new password. Each tap copies both into fields and starts
 * performConnectNewPasswordRequest on a new thread. That runnable checks the inputs, then posts
 * them with the stored user email to the resave-password endpoint. On a 200 it signs in with the
 * new password and opens the main screen; otherwise it shows the server's message. The resend link
 * sends the reset email again, on its own thread, to the address kept by DataHolder.
 */
package com.belbefen.music.playrv2.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.AppLocalStrings;
import com.belbefen.music.playrv2.Common.ButtonAnimations;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UIManager;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.Network.NetworkResultWithCode;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.belbefen.music.playrv2.R;

import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterCodeFragment extends Fragment {
   private Button updateButton;

    /**
     * Written by the click handler just before the worker thread starts. Thread.start makes these
     * values visible to that thread.
     */
    private String code = "";
    private String newPassword = "";

    public EnterCodeFragment() {

    }

    public static EnterCodeFragment newInstance(String email, String code) {
        EnterCodeFragment fragment = new EnterCodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_enter_code, container, false);

        final EditText codeField = (EditText) rootView.findViewById(R.id.reset_password_code_field);
        updateButton = (Button) rootView.findViewById(R.id.reset_password_update_button);

        final EditText newPasswordField = (EditText) rootView.findViewById(R.id.reset_password_new_password);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = codeField.getText().toString();
                newPassword = newPasswordField.getText().toString();

                // A fresh thread per tap keeps the network call off the UI thread.
                Thread thread = new Thread(performConnectNewPasswordRequest);
                thread.start();
            }
        });

        TextView resendEmail = (TextView)rootView.findViewById(R.id.reset_password_resend_email);
        resendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // Resends to the stored email, which ForgotPasswordFragment saved, not to anything
             // typed here.
             new Thread(DataHolder.getAuthService().CreateSendEmailRunnable(DataHolder.GetUserEmail(getActivity()), getActivity())).start();
            }
        });
        return rootView;
    }


    /***********************************************
     * SEND NEW PASSWORD REQUEST
     ***********************************************/
    private Runnable performConnectNewPasswordRequest = new Runnable(){
        @Override
        public void run() {
            // The first failing check shows its message and no request is made. The code must be
            // exactly 4 characters, so "12345" gets the wrong-code message. The password needs at
            // least 6 characters.
            if (code.isEmpty()){
                Utils.ShowToastMessage(getActivity(), getActivity().getString(R.string.PleaseEnterYourAccessCode));
            }else if (code.length() != 4){
                Utils.ShowToastMessage(getActivity(), getActivity().getString(R.string.OopsThatCodeWasWrongTryAgain));
            } else if (newPassword.isEmpty()){
                Utils.ShowToastMessage(getActivity(), getActivity().getString(R.string.EmptyNewPasswordField));
            }else if (newPassword.length() < 6){
                Utils.ShowToastMessage(getActivity(), getActivity().getString(R.string.YourPasswordMustHaveAtLeastXCharacters));
            }else {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only an animation; the button stays enabled while the request runs.
                        updateButton.startAnimation(new ButtonAnimations().GetAlphaDown());
                    }
                });

                try {
                    JSONObject json = new JSONObject();
                    // The new password fills both Password and ConfirmPassword, and the code
                    // travels as "Hash".
                    json.put("Email", DataHolder.GetUserEmail(getActivity()));
                    json.put("Password", newPassword);
                    json.put("ConfirmPassword", newPassword);
                    json.put("DeviceType", "AndroidDevice");
                    json.put("Hash", code);

                    // Blocks this worker thread until the server answers or the call fails.
                    final NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(UrlHelper.getApiV2ResavePasswordPath(getActivity()), Enums.Verbs.POST, json.toString(), getActivity());

                    // The fragment may have been detached while the request ran; without an
                    // activity, the result is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateButton.startAnimation(new ButtonAnimations().GetAlphaUp());
                                // Only status 200 counts as success; any other code, including
                                // other 2xx, takes the error path.
                                if (result.getCode() == 200) {
                                    // save login info
                                    DataHolder.getAuthService().PasswordSignIn(DataHolder.GetUserEmail(getActivity()), newPassword);
                                    // Opened after PasswordSignIn has been called with the new
                                    // credentials.
                                    UIManager.OpenMainActivity(getActivity());
                                }else {
                                    try {
                                        // Error bodies are read as JSON, "Message" first, else
                                        // "Error"; no answer (-1 with an empty body), a body that
                                        // isn't JSON, or one with neither key shows the general
                                        // error.
                                        JSONObject json = new JSONObject(result.getMessage());
                                        if (json.has("Message")) {
                                            Utils.ShowToastMessage(getActivity(), AppLocalStrings.getLocalizedString(json.getString("Message")));
                                        } else {
                                            Utils.ShowToastMessage(getActivity(), AppLocalStrings.getLocalizedString(json.getString("Error")));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Utils.ShowErrorToastMessage(getActivity());
                                    }
                                }
                            }
                        });
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
