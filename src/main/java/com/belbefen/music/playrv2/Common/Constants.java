/*
 * Holds fixed client settings and works out song and playlist limits. The limits depend on whether
 * the client_id resource equals a fixed literal.
 */
package com.belbefen.music.playrv2.Common;

import android.content.Context;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.R;

public class Constants {

    public static final String GoogleClientId = "YOUR_GOOGLE_CLIENT_ID";

    public static final String GoogleTokenPath = "https://accounts.google.com/o/oauth2/token";

    public static final String GoogleSecret = "YOUR_GOOGLE_CLIENT_SECRET";

    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;

    /**
     * Premium allows 500 songs, otherwise 100; when there is no app context IsPremium is false, so
     * the limit is 100.
     */
    public static int GetSongsLimitNumber() {
        if (IsPremium()) {
            return 500;
        }
        return 100;
    }

    /**
     * Premium allows 100 playlists, otherwise 20, with the same no-context fallback as above.
     */
    public static int GetPlaylistsLimitNumber() {
        if (IsPremium()) {
            return 100;
        }
        return 20;
    }

    public static boolean IsPremium() {
        Context context = DataHolder.getAppContext();
        if (context == null) {
            return false;
        }
        // Premium is decided only by comparing the client_id string resource with this literal.
        return context.getString(R.string.client_id).equals("UxraPre");
    }

    public static String GetShoutcastKey() {
        Context context = DataHolder.getAppContext();
        // Without an app context a fixed literal is returned and DataHolder is not asked.
        if (context == null) return "YOUR_SHOUTCAST_KEY";
        return DataHolder.GetShoutCastKey(context);
    }
}
