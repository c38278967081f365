/*
 * Handles sign-in, registration, token refresh, sign-out and password-reset requests against the
 * app's API, and keeps the resulting tokens in LocalAccountData. PasswordSignIn, TokenSignIn and
 * EmailRegistration each start a RequestTaskV2 with a mode string. The task builds and sends the
 * request through RequestMaker, then passes the response to parseLoginResult or
 * parseRegistrationResult; a successful registration goes on to a password sign-in. RefreshToken
 * runs the refresh request on a worker thread and waits for it, and both refresh and login store
 * their tokens through saveLoginResult. Outcomes reach the rest of the app as local broadcasts
 * such as login_success, login_error and auth_state_changed.
 */
package com.belbefen.music.playrv2.Common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.Session;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Dialogs.PasswordResetSubmitDialog;
import com.belbefen.music.playrv2.Entities.LocalAccountData;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SyncAction;
import com.belbefen.music.playrv2.Network.NetworkResultWithCode;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.belbefen.music.playrv2.R;

import io.branch.referral.Branch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth extends Application {

    /**
     * Used by every method for string resources, stored account data, broadcasts and toasts;
     * setContext replaces it, so work that runs later uses the new one.
     */
    private Context context;

    /**
     * Holds the registration password between sending the register request and
     * parseRegistrationResult, which reads it once to sign in and then clears it to null.
     */
    private String registrationPassword;

    public Auth(Context context) {
        this.context = context;
    }


    /**
     * Only its run method is used: RefreshToken wraps this object in a new Thread on each call, so
     * the body runs once per call.
     */
    private Thread refreshTokenTask = new Thread(new Runnable() {
        @Override
        public void run() {
            String refreshToken = LocalAccountData.get(context).getRefreshToken();
            String sClientSecret = context.getString(R.string.client_secret);
            String sClientId = context.getString(R.string.client_id);
            String equalsChar = "=";
            String delimiterChar = "&";
            String sUrlGetAuthToken = UrlHelper.getApiRoot(context) + "token";
            try {
                // The body is a form-encoded refresh_token grant carrying the client id, the
                // client secret and the stored refresh token; none of these values is URL-encoded
                // here.
                NetworkResultWithCode networkResultWithCode = RequestMaker.makeServiceCallWithStatus(
                        sUrlGetAuthToken,
                        Enums.Verbs.POST,
                        "grant_type" + equalsChar + "refresh_token" + delimiterChar + "client_secret" + equalsChar + sClientSecret + delimiterChar + "client_id" + equalsChar + sClientId + delimiterChar + "refresh_token" + equalsChar + refreshToken, context);
                String message = networkResultWithCode.getMessage();
                // A rejected refresh token while still signed in means the session is no longer valid
                if (networkResultWithCode.getCode() == 400 && isAuthorized()) {
                    // SignOut is posted to the main looper so it runs on the UI thread and not on
                    // this worker thread.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SignOut(false);
                            Log.d("Server", "I am the UI thread sign out");
                            handler.removeCallbacksAndMessages(null);
                        }
                    });
                } else {
                    // Every other response is parsed as a token response; a body without
                    // access_token or refresh_token throws JSONException inside
                    // parseRefreshTokenResult and leaves the stored tokens unchanged.
                    parseRefreshTokenResult(message);
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
                Utils.ShowToastMessage(context, context.getString(R.string.ConnectionTimeOutError));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });


    /**
     * args[0] picks the mode: "0" signs in with the stored account type and token, "1" signs in
     * with args[1] as username and args[2] as password, and "2" registers args[1] as email with
     * args[2] as password. The task always returns "", and every result is handled inside
     * doInBackground.
     */
    private class RequestTaskV2 extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            String sClientSecret = context.getString(R.string.client_secret);
            String sClientId = context.getString(R.string.client_id);

            String urlGetAuthToken;
            String sUrlRegistration;

            String equalsChar = "=";
            String delimiterChar = "&";

            String apiRoot = UrlHelper.getApiRoot(context);
            sUrlRegistration = apiRoot + "auth/register";
            urlGetAuthToken = apiRoot + "token";

            try {

                NetworkResultWithCode networkResultWithCode;
                Enums.Verbs verb;
                String postData = "";
                String sUrl = "";


                switch (args[0]) {
                    case "0"://sign in with token
                        LocalAccountData localAccountData = LocalAccountData.get(context);
                        // Without stored account data or an account type there is nothing to
                        // exchange, so the task stops before sending any request.
                        if (localAccountData == null || localAccountData.getType() == null) {
                            Utils.ShowErrorToastMessage(context);
                            return "";
                        }
                        String sToken = localAccountData.getToken();
                        verb = Enums.Verbs.POST;
                        postData = "grant_type" + equalsChar + "password" + delimiterChar + "client_secret" + equalsChar + sClientSecret + delimiterChar + "client_id" + equalsChar + sClientId + delimiterChar + "type" + equalsChar + localAccountData.getType().toString() + delimiterChar + "token" + equalsChar + sToken;
                        sUrl = urlGetAuthToken;
                        break;
                    case "1": //sign in user using email and password
                        String username = args[1];
                        verb = Enums.Verbs.POST;
                        // The username and password are URL-encoded, so '&', '+', '%' or '=' in them
                        // reach the server as typed.
                        postData = "grant_type" + equalsChar + "password" + delimiterChar + "client_secret" + equalsChar + sClientSecret + delimiterChar + "client_id" + equalsChar + sClientId + delimiterChar + "username" + equalsChar + URLEncoder.encode(username, "UTF-8") + delimiterChar + "password" + equalsChar + URLEncoder.encode(args[2], "UTF-8");
                        sUrl = urlGetAuthToken;
                        DataHolder.SaveUserLastLoginEmail(username, context);
                        break;
                    case "2"://register user by email
                        String email = args[1];
                        String password = args[2];
                        // The email is saved before the request is sent because
                        // parseRegistrationResult reads it back from LocalAccountData to sign in
                        // after a 200 response.
                        LocalAccountData data = LocalAccountData.get(context);
                        data.setEmail(email);
                        LocalAccountData.save(context, data);
                        registrationPassword = password;

                        verb = Enums.Verbs.POST;
                        JSONObject json = new JSONObject();
                        json.put("Email", email);
                        json.put("Password", password);
                        json.put("DeviceType", "AndroidDevice");
                        json.put("ConfirmPassword", password);

                        // Registration sends a JSON body, while both sign-in modes send
                        // form-encoded bodies to the token endpoint.
                        postData = json.toString();
                        sUrl = sUrlRegistration;
                        DataHolder.SaveUserLastLoginEmail(email, context);

                        break;
                    default:
                        // An unknown mode returns before any request, so action below is always 0,
                        // 1 or 2.
                        return "";
                }

                networkResultWithCode = RequestMaker.makeServiceCallWithStatus(sUrl, verb, postData, context);

                int action = -1;
                switch (args[0]) {
                    case "0":
                        action = 0;
                        break;
                    case "1":
                        action = 1;
                        break;
                    case "2":
                        action = 2;
                        break;
                }

                switch (action) {
                    case 0:
                        // Modes "0" and "1" get the same token response and share the same
                        // handling.
                        parseLoginResult(networkResultWithCode);
                        return "";
                    case 1:
                        parseLoginResult(networkResultWithCode);
                        return "";
                    case 2:
                        parseRegistrationResult(networkResultWithCode);
                        return "";
                }


            } catch (TimeoutException e) {
                // A timeout shows a toast; JSON and encoding failures are only logged, and in
                // every case the task returns "".
                e.printStackTrace();
                Utils.ShowToastMessage(context, context.getString(R.string.ConnectionTimeOutError));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Parse failures are logged and nothing is saved or broadcast.
     */
    private void parseRefreshTokenResult(String result) {
        try {
            saveLoginResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A 200 response opens the splash screen, stores the tokens, starts a download and shows a
     * toast. Any other status broadcasts login_error and closes the Facebook session before the
     * error is shown.
     */
    private void parseLoginResult(NetworkResultWithCode networkResultWithCode) {
        String prompt;

        try {
            if (networkResultWithCode.getCode() == 200) {
                UIManager.OpenSplashActivityAsNewTask(context);
                saveLoginResult(networkResultWithCode.getMessage());
                DataHolder.getSynchronizerInstance().Download();
                prompt = context.getString(R.string.ToastPrompt_LoggedIn);
                Utils.ShowToastMessage(context, prompt);
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("login_error"));
                LocalSignOut();
                // An empty error body gets the generic error toast. Otherwise, for a body like
                // {"error":"invalid_grant","error_description":"Bad password"}, the toast shows
                // the localized "Bad password".
                if (networkResultWithCode.getMessage().isEmpty()) {
                    Utils.ShowErrorToastMessage(context);
                } else {
                    String message = context.getString(R.string.SomeErrorOccured);
                    JSONObject jsonObject = new JSONObject(networkResultWithCode.getMessage());
                    if (jsonObject.has("error")) {
                        // If "error" is present but "error_description" is missing, getString
                        // throws and the catch below shows the generic error toast.
                        message = jsonObject.getString("error_description");
                    }
                    Utils.ShowToastMessage(context, AppLocalStrings.getLocalizedString(message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.ShowErrorToastMessage(context);
        } finally {
            // close_splash_event is broadcast on success, on failure and after a JSON error alike.
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("close_splash_event"));
        }
    }

    /**
     * Stores the tokens and profile fields from a token response and broadcasts login_success.
     * Both refresh and login go through here.
     */
    private void saveLoginResult(String result) throws JSONException {
        String accessToken = "";
        String refreshToken = "";
        String email = "";
        String userName = "";
        String avatar = "";

        JSONObject jsonObject = new JSONObject(result);

        // access_token and refresh_token are required: if either is missing, getString throws
        // before anything is saved or broadcast.
        accessToken = jsonObject.getString("access_token");
        refreshToken = jsonObject.getString("refresh_token");
        // email, userName and avatar are optional and default to "", and the empty value still
        // overwrites what was stored before.
        if (jsonObject.has("email")) {
            email = jsonObject.getString("email");
        }
        if (jsonObject.has("userName")) {
            userName = jsonObject.getString("userName");
        }

        if (jsonObject.has("avatar")) {
            avatar = jsonObject.getString("avatar");
        }


        LocalAccountData localAccountData = LocalAccountData.get(context);
        localAccountData.setLocalToken(accessToken);
        localAccountData.setRefreshToken(refreshToken);
        localAccountData.setAvatar(avatar);
        localAccountData.setEmail(email);
        localAccountData.setName(userName);

        DataHolder.SaveUserEmail(email, context);
        LocalAccountData.save(context, localAccountData);

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("login_success"));

    }

    /**
     * A null result or an empty body shows the generic error and nothing more.
     */
    private void parseRegistrationResult(NetworkResultWithCode networkResultWithCode) {
        if (networkResultWithCode == null || networkResultWithCode.getMessage().isEmpty()) {
            Utils.ShowErrorToastMessage(context);
            return;
        }

        try {
            // The body is parsed even on a 200 response, so a non-JSON success body lands in the
            // catch and no sign-in follows.
            JSONObject jsonObject = new JSONObject(networkResultWithCode.getMessage());
            if (networkResultWithCode.getCode() == 200) {

                LocalAccountData accountData = LocalAccountData.get(context);

                String password = registrationPassword;
                registrationPassword = null;
                // Starts a new RequestTaskV2 in mode "1" with the email saved before the request
                // and the held password.
                PasswordSignIn(accountData.getEmail(), password);
            } else {
                // Only a body with a "Message" key broadcasts login_error; any other failure shows
                // the generic toast without a broadcast.
                if (jsonObject.has("Message")) {
                    Utils.ShowToastMessage(context, AppLocalStrings.getLocalizedString((jsonObject.getString("Message"))));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("login_error"));
                } else {
                    Utils.ShowErrorToastMessage(context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.ShowErrorToastMessage(context);
        }
    }

    public void initBranchInstance() {
        Branch.getAutoInstance(context);
    }

    /**
     * Closes the active Facebook session if there is one; no account data is touched here.
     */
    public static void LocalSignOut() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.close();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The upload is started before DeleteAllUserData, so user data can be sent to the server
     * before the local copies are removed. Account data is then saved as null, and listeners are
     * told the auth state changed.
     */
    public void SignOut(boolean backupUserData) {
        LocalSignOut();
        UIManager.OpenSplashActivityAsNewTask(context);

        if (backupUserData) {
            DataHolder.getSynchronizerInstance().Upload();
        }

        DeleteAllUserData();
        LocalAccountData.save(context, null);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("auth_state_changed"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("close_splash_and_open_activity_event"));
    }

    public void PasswordSignIn(String email, String password) {
        // The email is trimmed and the password is sent exactly as given.
        new RequestTaskV2().execute("1", email.trim(), password);
    }

    public void TokenSignIn() {
        new RequestTaskV2().execute("0");
    }

    /**
     * Each playlist's songs are deleted before the playlist itself, then all pending SyncAction
     * rows are removed and the restore flag is set to true.
     */
    public void DeleteAllUserData() {
        List<PlayList> playLists = PlayList.getAllUserPlaylists();
        if (playLists != null) {
            for (PlayList playList : playLists) {
                List<Song> songs = playList.getAllSongs();
                for (Song song : songs) {
                    song.superDelete();
                }
                playList.baseDelete(context);
            }
        }
        SyncAction.deleteAll(SyncAction.class);
        DataHolder.SetIsRestoreDataNeeded(context, true);
    }

    /**
     * Blocks the caller until the refresh request and its handling finish, because join waits for
     * the thread. An interruption or any other exception is only logged.
     */
    public void RefreshToken() {
        try {
            Thread thread = new Thread(refreshTokenTask);
            thread.start();
            thread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when stored account data exists and both tokens are non-null; an empty token
     * string still counts as signed in.
     */
    public boolean isAuthorized() {
        if (LocalAccountData.get(context) == null ||
                LocalAccountData.get(context).getRefreshToken() == null ||
                LocalAccountData.get(context).getLocalToken() == null) {
            return false;
        } else {
            return true;
        }
    }

    public void EmailRegistration(String email, String password) {
        new RequestTaskV2().execute("2", email, password);
    }

    /**
     * The returned Runnable makes the network call on whatever thread runs it. It uses activity
     * for the email check and the success dialog, and the context field for the request and the
     * error toasts.
     */
    public Runnable CreateSendEmailRunnable(final String email, final Context activity) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty or invalid email shows a toast and sends nothing.
                    if (email.isEmpty() || !Utils.isValidEmail(email)) {
                        Utils.ShowToastMessage(activity, activity.getString(R.string.UserLoginPage_InvalidEmailAddress));
                    } else {
                        // The email is URL-encoded into the query string, and the POST body is
                        // empty.
                        String url = UrlHelper.getApiV2ResetPasswordPath(activity) + "?email=" + URLEncoder.encode(email, "UTF8");
                        NetworkResultWithCode networkResultWithCode = RequestMaker.makeServiceCallWithStatus(url, Enums.Verbs.POST, "", context);
                        if (networkResultWithCode.getCode() == 200) {
                            // The success dialog runs on the UI thread through activity, which
                            // must be an Activity for that cast to work.
                            if (context != null) {
                                ((Activity) activity).runOnUiThread(new Runnable() {
                                    public void run() {
                                        PasswordResetSubmitDialog.newInstance()
                                                .Build(activity).show();
                                    }
                                });
                            }
                        } else {
                            // Shows the server's "Message" if present, otherwise "Error"; a body
                            // with neither, or one that is not JSON, is only logged.
                            try {
                                JSONObject jsonObject = new JSONObject(networkResultWithCode.getMessage());
                                if (jsonObject.has("Message")) {
                                    Utils.ShowToastMessage(context, AppLocalStrings.getLocalizedString(jsonObject.getString("Message")));
                                } else {
                                    Utils.ShowToastMessage(context, AppLocalStrings.getLocalizedString(jsonObject.getString("Error")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
