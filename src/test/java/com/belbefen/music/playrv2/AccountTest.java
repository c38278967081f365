package com.belbefen.music.playrv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.AppLocalStrings;
import com.belbefen.music.playrv2.Common.Constants;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.CustomUiControls.AppRater;
import com.belbefen.music.playrv2.Entities.LocalAccountData;
import com.belbefen.music.playrv2.Entities.Notification;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account, tour, About and the small screens (issue 10), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Every helper registers and signs in with this password; a test expecting another must use
     * its own.
     */
    static final String PASSWORD = "secret1";
    private HttpServer server;
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back on the next line.
        server = StubServer.start(0);
        HostSetup.pointAtServer("http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        // Before Host is built, so it starts on fresh singletons and no receivers from an earlier
        // test.
        resetAppState();
        // Set up front so the app goes straight to its screens; the tour test clears it to see the
        // tour.
        DataHolder.SetFlipperPassed(app);
        host = new Host();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Robolectric keeps static fields from test to test while each test has a new application, so
     * the app's singletons (bound to the old application) and the local broadcasts' receivers start afresh; the last
     * test's music service is destroyed, as the end of its app would, so its player stops.
     */
    static void resetAppState() throws Exception {
        // Before the fields are cleared, because afterwards the old service can no longer be
        // reached.
        if (DataHolder.getMusicService() != null) DataHolder.getMusicService().onDestroy();
        // Looked up by name: renaming any of these fields in DataHolder makes getDeclaredField
        // throw in every setUp.
        for (String name : new String[]{"musicService", "authService", "synchronizerInstance", "currentlyPlayed", "playListData", "imageLoader", "currentSoundCloudKey"}) {
            Field field = DataHolder.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        MainActivity.active = false;
        PlayoProActivity.active = false;
        // With the singleton cleared, the next getInstance builds a manager without the receivers
        // of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** From the home screen, registers the e-mail through the app and waits until it is signed in and synced. */
    static void signIn(Host host, String email) {
        host.start(SplashActivity.class, new Intent());
        waitFor(host, () -> host.current() instanceof MainActivity);
        // Read before registering so the lambda compares against the text of the activity in
        // front.
        String loggedIn = host.current().getString(R.string.ToastPrompt_LoggedIn);
        DataHolder.getAuthService().EmailRegistration(email, PASSWORD);
        waitFor(host, () -> loggedIn.equals(ShadowToast.getTextOfLatestToast()));
        // The sign-in's splash closes once the user's data is downloaded.
        host.pump(1000);
        waitFor(host, () -> host.current() instanceof MainActivity);
        assertTrue(DataHolder.getAuthService().isAuthorized());
    }

    static void waitFor(Host host, java.util.function.BooleanSupplier done) {
        // Checked before each pump, so a condition already true costs nothing; at most 80 rounds
        // of 250 ms, 20 s of posted work, before the assert fails.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) host.pump(250);
        assertTrue(done.getAsBoolean());
    }

    private void signedOutUser(String email) {
        signIn(host, email);
        DataHolder.getAuthService().SignOut(false);
        host.pump(2000);
        // Both must hold: signed out and back on the home screen.
        waitFor(host, () -> !DataHolder.getAuthService().isAuthorized() && host.current() instanceof MainActivity);
    }

    private String toast() {
        // Gives a toast posted by a click time to show before it is read.
        host.pump(300);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registerSignsInAndClosesTheForm() {
        host.start(AppLoginActivity.class, new Intent().putExtra("type", Enums.AuthPageType.SignUp.ordinal()));
        Activity form = host.current();
        host.type("@email_register_email", "new@example.com");
        // The sign-in that follows sends the password in a form body, where '&', '+', '%' and '=' have meanings.
        host.type("@email_register_password", "p&ss+w%rd=1");
        host.click("@email_register_sign_in");
        // The sign-in ends with its toast, after the user's data is downloaded.
        String loggedIn = app.getString(R.string.ToastPrompt_LoggedIn);
        // isFinishing proves the form closed itself rather than staying behind the home screen.
        waitFor(host, () -> DataHolder.getAuthService().isAuthorized() && form.isFinishing() && loggedIn.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new@example.com", LocalAccountData.get(app).getEmail());
    }

    @Test
    public void signInPrefillsTheLastEmail() {
        signedOutUser("back@example.com");
        host.start(AppLoginActivity.class, new Intent().putExtra("type", Enums.AuthPageType.Login.ordinal()));
        // The last e-mail is still known after sign-out.
        assertTrue(host.screen().contains("back@example.com"));
        host.type("@password_login_password", PASSWORD);
        host.click("@password_login_login");
        waitFor(host, () -> DataHolder.getAuthService().isAuthorized());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        signedOutUser("wrong@example.com");
        host.start(AppLoginActivity.class, new Intent());
        // The e-mail is prefilled here, so only the password is missing.
        host.click("@password_login_login");
        assertEquals(app.getString(R.string.PleaseEnterYourPassword), toast());
        // The password is still empty, so this shows the e-mail is checked before the password.
        host.type("@password_login_email", "");
        host.click("@password_login_login");
        assertEquals(app.getString(R.string.UserLoginPage_InvalidEmailAddress), toast());
        host.type("@password_login_email", "wrong@example.com");
        host.type("@password_login_password", "notmine");
        host.click("@password_login_login");
        // This answer comes from the server, hence waitFor instead of toast().
        waitFor(host, () -> app.getString(R.string.UserLoginPage_WrongUsernameOrPassword).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DataHolder.getAuthService().isAuthorized());
    }

    @Test
    public void staleAccessTokenIsRefreshedOn401() throws Exception {
        signIn(host, "stale@example.com");
        LocalAccountData account = LocalAccountData.get(app);
        account.setLocalToken("stale");
        LocalAccountData.save(app, account);
        // With "stale" the first call is refused; a refreshed token must have been fetched for the
        // call to return the empty list.
        assertEquals("[]", RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(app), Enums.Verbs.GET, "", app).trim());
        assertNotEquals("stale", LocalAccountData.get(app).getLocalToken());
    }

    @Test
    public void refusedRefreshSignsOut() throws Exception {
        signIn(host, "gone@example.com");
        LocalAccountData account = LocalAccountData.get(app);
        account.setLocalToken("stale");
        account.setRefreshToken("revoked");
        LocalAccountData.save(app, account);
        // Off the main thread, as the app calls it: the sign-out is posted to the main looper.
        new Thread(() -> {
            // The thread is not joined; waitFor pumps the main looper that runs the posted
            // sign-out.
            try {
                RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(app), Enums.Verbs.GET, "", app);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        waitFor(host, () -> !DataHolder.getAuthService().isAuthorized());
    }

    @Test
    public void tokenSignInUsesTheStoredToken() {
        signIn(host, "token@example.com");
        String token = LocalAccountData.get(app).getRefreshToken();
        // An account holding only the refresh token counts as signed out, as the next line checks.
        LocalAccountData.save(app, new LocalAccountData(token, Enums.AccountType.EmailAccountSettings));
        assertFalse(DataHolder.getAuthService().isAuthorized());
        DataHolder.getAuthService().TokenSignIn();
        waitFor(host, () -> DataHolder.getAuthService().isAuthorized());
    }

    /** Forgot password up to the code screen; returns the code the server mailed. */
    private String requestResetCode(String email) {
        signedOutUser(email);
        host.start(ResetPasswordActivity.class, new Intent());
        host.type("@reset_password_email_field", email);
        host.click("@reset_password_reset_button");
        waitFor(host, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Dismissing the dialog leads to the code screen.
        host.click(app.getString(R.string.Button_OK));
        assertTrue(host.current() instanceof ResetPasswordAccessCodeActivity);
        // The code is read from what the server kept for this e-mail.
        return StubServer.resetCode(email);
    }

    @Test
    public void forgotPasswordSetsANewPasswordWithTheMailedCode() {
        String code = requestResetCode("forgot@example.com");
        host.type("@reset_password_code_field", code);
        host.type("@reset_password_new_password", "newsecret");
        host.click("@reset_password_update_button");
        waitFor(host, () -> DataHolder.getAuthService().isAuthorized());
    }

    @Test
    public void forgotPasswordSendLeavesTheScreenFreeWhileTheServerIsSlow() throws Exception {
        // A server that takes the connection and is slow to answer (the request waits up to its 10 s read timeout).
        try (ServerSocket slow = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // The socket is never accepted from; the system still completes connections into its
            // backlog of 50, so the request connects and then gets no answer.
            app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("api_root_url", "http://127.0.0.1:" + slow.getLocalPort() + "/api/").commit();
            host.start(ResetPasswordActivity.class, new Intent());
            host.type("@reset_password_email_field", "slow@example.com");
            long start = System.currentTimeMillis();
            host.click("@reset_password_reset_button");
            // 5 s is half the read timeout, so a request run on the main thread would fail here;
            // the socket closes at the end of the try.
            assertTrue("the tap returns before the answer", System.currentTimeMillis() - start < 5000);
        }
    }

    @Test
    public void wrongResetCodeIsRefused() {
        String code = requestResetCode("typo@example.com");
        // Any value different from the mailed code will do.
        host.type("@reset_password_code_field", code.equals("1234") ? "4321" : "1234");
        host.type("@reset_password_new_password", "newsecret");
        host.click("@reset_password_update_button");
        waitFor(host, () -> app.getString(R.string.Error_CodeWasWrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DataHolder.getAuthService().isAuthorized());
    }

    @Test
    public void newPasswordThatGetsNoAnswerShowsTheError() {
        String code = requestResetCode("unanswered@example.com");
        // The server can't be reached any more.
        app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("api_root_url", "http://127.0.0.1:1/api/").commit();
        // The root was changed after the code screen was reached, so only the update request goes
        // unanswered.
        host.type("@reset_password_code_field", code);
        host.type("@reset_password_new_password", "newsecret");
        host.click("@reset_password_update_button");
        waitFor(host, () -> app.getString(R.string.SomeErrorOccured).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signOutFromAboutBacksUpThePlaylists() throws Exception {
        signIn(host, "leaving@example.com");
        // Saved locally after sign-in, so only a backup could bring it back after sign-out.
        new PlayList(0L, "Backup", 1, Enums.PlaylistType.USER).save();
        host.start(AboutActivity.class, new Intent());
        host.click(app.getString(R.string.AboutPage_SignOut));
        // The same label is clicked again once the first click has acted, to go through with the
        // sign-out.
        host.click(app.getString(R.string.AboutPage_SignOut));
        waitFor(host, () -> !DataHolder.getAuthService().isAuthorized());
        // Sign-out empties the local playlists; the sign-in below must fetch the backup.
        assertEquals(0, PlayList.CountUserPlaylists());
        DataHolder.getAuthService().PasswordSignIn("leaving@example.com", PASSWORD);
        waitFor(host, () -> PlayList.findByName("Backup") != null);
    }

    /** Clicks an About row without letting the host open what it starts; returns the started intent. */
    private Intent aboutRow(int label) {
        Activity about = host.current();
        ListView list = (ListView) about.findViewById(R.id.about_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row whose item equals the label is clicked.
            if (app.getString(label).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The host does not follow this click; the intent is read from the activity's record.
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void aboutRatesSendsFeedbackSharesAndShowsTheVersion() {
        host.start(AboutActivity.class, new Intent());
        assertEquals("market://details?id=" + app.getPackageName(), aboutRow(R.string.AboutPage_RatePLAYR).getDataString());
        // Feedback and share go through a chooser, which carries the real intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, aboutRow(R.string.AboutPage_SendFeedback).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        Intent share = aboutRow(R.string.AboutPage_Share).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
        assertTrue(((TextView) host.current().findViewById(R.id.version_number_text_view)).getText().toString()
                .endsWith(DataHolder.getVersionName(app)));
    }

    @Test
    public void termsAndCopyrightOpenInTheWebView() {
        host.start(AboutActivity.class, new Intent());
        host.click(app.getString(R.string.AboutPage_LicensingInfo));
        assertTrue(host.current() instanceof WebViewActivity);
        assertTrue(host.current().getIntent().getStringExtra("web_view_link").endsWith("terms.html"));
        // Back to About before the second link.
        host.back();
        host.click(app.getString(R.string.AboutPage_CopyrightInformation));
        assertTrue(host.current().getIntent().getStringExtra("web_view_link").endsWith("_copyrights_issues.html"));
    }

    @Test
    public void upgradeShowsTheProScreenAndGrantsNothing() {
        host.start(AboutActivity.class, new Intent());
        host.click(app.getString(R.string.Upgrade_PlaYoPro));
        Activity pro = host.current();
        assertTrue(pro instanceof PlayoProActivity);
        assertTrue(PlayoProActivity.active);
        // The screen shows the playlist limit of the free version.
        assertTrue(host.screen().contains(String.valueOf(Constants.GetPlaylistsLimitNumber())));
        pro.findViewById(R.id.playo_pro_upgrade_button).performClick();
        assertEquals("market://details?id=" + UrlHelper.getProPackageString(), shadowOf(pro).getNextStartedActivity().getDataString());
        // The button only opens the store; premium stays off.
        assertFalse(Constants.IsPremium());
    }

    @Test
    public void raterShowsAfterTheSetNumberOfLaunches() {
        host.start(SplashActivity.class, new Intent());
        waitFor(host, () -> host.current() instanceof MainActivity);
        int launches = DataHolder.GetRaterShowAfterAppLaunches(app);
        // More than one launch is needed, so a single launch must not show the rater.
        assertTrue(launches > 1);
        // Cleared so the dialog checked below can only be the rater's.
        ShadowDialog.reset();
        for (int i = 0; i < launches; i++) AppRater.appLaunch(host.current());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar));
    }

    @Test
    public void blockNotificationForThisVersionHoldsTheHomeBehindTheStorePrompt() {
        // Tied to this app's version name, so it applies to the running version.
        new Notification("Update required", "This version is blocked", "", "Update", "Block", DataHolder.getVersionName(app), "b1", "").save();
        host.start(MainActivity.class, new Intent());
        assertTrue(host.screen(), host.screen().contains("This version is blocked"));
        host.back();
        // Back does not dismiss it; the prompt stays over the home screen.
        assertTrue("back leaves the uncancelable prompt up", ShadowDialog.getLatestDialog().isShowing());
        host.click("@button1");
        // host.outside collects intents that leave the app; the last is the store link.
        assertEquals("market://details?id=" + app.getPackageName(), host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void devModeChangesTheApiRoot() {
        String root = "http://localhost:" + server.getAddress().getPort() + "/api/";
        host.start(DevMode.class, new Intent());
        host.type("@dev_mode_api_root", root);
        host.click("@dev_mode_save_button");
        assertEquals(root, UrlHelper.getApiRoot(app));
    }

    @Test
    public void tourMarksItselfPassedAndEndsWithTheSignInForm() {
        // Cleared so the value seen afterwards is set by the tour itself.
        app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().remove("flipper_passed").commit();
        assertFalse(DataHolder.GetFlipperPassed(app));
        host.start(ViewFlipperSampleActivity.class, new Intent());
        assertTrue(DataHolder.GetFlipperPassed(app));
        // Three Next taps reach the last page, where Next is hidden.
        for (int i = 0; i < 3; i++) host.click("@tour_next_button");
        // Searched in the whole window, since the form lives in a fragment on the last page.
        assertNotNull(host.find(host.current().getWindow().getDecorView(), "@password_login_login"));
    }

    @Test
    public void serverMessagesAreShownInTheAppsWords() {
        assertEquals(app.getString(R.string.UserLoginPage_WrongUsernameOrPassword), AppLocalStrings.getLocalizedString("Oops. Wrong username or password."));
        assertEquals(app.getString(R.string.Error_CodeWasWrong), AppLocalStrings.getLocalizedString("Oops. That code was wrong. Try again."));
        assertEquals(app.getString(R.string.Error_REgisteredEmail), AppLocalStrings.getLocalizedString("You've already registered that email."));
        // A message with no local text is shown as the server sent it.
        assertEquals("Something new", AppLocalStrings.getLocalizedString("Something new"));
    }
}
