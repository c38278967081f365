/*
 * Maps a fixed set of English message strings to the app's localized resources, returning any
 * other input unchanged. Lookup is an exact, case-sensitive match, and each hit resolves through
 * DataHolder.getAppContext(), which must be set before the first match.
 */
package com.belbefen.music.playrv2.Common;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.R;

public class AppLocalStrings {


    /**
     * Each constant must stay a compile-time constant, meaning static final and initialized with a
     * literal, because switch case labels accept only constants; each value must equal the
     * incoming text character for character.
     */
    final static String accountNotFoundMessage = "We didn't find that account. Try again.";
    final static String wrongCodeMessage = "Oops. That code was wrong. Try again.";
    final static String samePasswordMessage = "That's the old password. Please choose a new one.";
    final static String invalidEmailMessage = "Your email address is invalid\", \"Please enter a valid address";
    final static String wrongCredentialsMessage = "Oops. Wrong username or password.";
    final static String criticalUpgradeTitle = "PlaYo Critical Upgrade.";
    final static String newVersionTitle =  "New Version Out Now";
    final static String newAppMessage =  "PlaYo has been upgraded and re-released.To continue listening to free music, install new PlaYo now for Free.";
    final static String updateDescription = "Major improvements. Most bugs have been fixed. Please update now!";
    final static String updateNowButton = "Update Now";
    final static String upgradeButton = "Upgrade";
    final static String alreadyRegisteredMessage = "You've already registered that email.";
    final static String adsFreeTitle = "Ads Free PlaYo";
    final static String adsFreeDescription = "Enjoy PlaYo PRO without the ads.";
    final static String clickHereButton = "Click here";

    /**
     * A null argument throws NullPointerException, because a switch on a String dereferences it.
     */
    static public String getLocalizedString(String englishString){
        switch (englishString) {
            case accountNotFoundMessage:
                return DataHolder.getAppContext().getString(R.string.ResetPasswordPage_AccountNotFound);
            case wrongCodeMessage:
                return DataHolder.getAppContext().getString(R.string.Error_CodeWasWrong);
            case samePasswordMessage:
                return DataHolder.getAppContext().getString(R.string.Error_SamePassword);
            case invalidEmailMessage:
                return DataHolder.getAppContext().getString(R.string.UserLoginPage_InvalidEmailAddress);
            case wrongCredentialsMessage:
                return DataHolder.getAppContext().getString(R.string.UserLoginPage_WrongUsernameOrPassword);
            case criticalUpgradeTitle:
                return DataHolder.getAppContext().getString(R.string.Notification_CriticalUpdate);
            case newVersionTitle:
                return DataHolder.getAppContext().getString(R.string.Notification_Update);
            case newAppMessage:
                return DataHolder.getAppContext().getString(R.string.Notification_NewPlaYoApp);
            case updateDescription:
                return DataHolder.getAppContext().getString(R.string.Notification_UpdateDescription);
            case updateNowButton:
                return DataHolder.getAppContext().getString(R.string.Notification_Button_UpdateNow);
            case upgradeButton:
                return DataHolder.getAppContext().getString(R.string.Notification_Button_Upgrade);
            case alreadyRegisteredMessage:
                return DataHolder.getAppContext().getString(R.string.Error_REgisteredEmail);
            case adsFreeTitle:
                return DataHolder.getAppContext().getString(R.string.Notification_Title4);
            case adsFreeDescription:
                return DataHolder.getAppContext().getString(R.string.Notification_Description4);
            case clickHereButton:
                return DataHolder.getAppContext().getString(R.string.Notification_Button_ClickHere);
            // Unmatched text, including any message that differs by a single character or by
            // letter case, is passed through as-is.
            default:
                return englishString;
        }
    }
}
