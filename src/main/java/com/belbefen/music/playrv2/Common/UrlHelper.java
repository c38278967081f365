/*
 * Builds the URLs the app calls. Most paths are the backend root plus a fixed relative suffix. The
 * root is read from the "MyPreferences" shared preferences on every call, with the fixed root as
 * the default. The SoundCloud and Shoutcast hosts are read the same way from keys of their own.
 * Nothing is cached, so a stored root takes effect on the next call. setApiRoot is the one method
 * here that writes a root; after storing it, it signs the user out and reopens the splash screen.
 */
package com.belbefen.music.playrv2.Common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbefen.music.playrv2.AppData.DataHolder;

public class UrlHelper
{
    /**
     * Fixed default backend root, returned whenever no "api_root_url" preference is stored. It
     * ends in a slash, so suffixes such as "genres/" are appended without a separator.
     */
    public static String getApiRoot()
    {
        return "https://apiv1.musicbackend.example/";
    }

    /**
     * The root stored by setApiRoot, else the fixed root from getApiRoot().
     */
    public static String getApiRoot(Context context)
    {
    return context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("api_root_url", UrlHelper.getApiRoot());
    }

    /**
     * The SoundCloud and Shoutcast hosts come from preferences of their own in the same file,
     * with the real hosts as defaults.
     */
    private static String getRoot(String key, String defaultRoot)
    {
        // Reads through DataHolder.getAppContext() rather than a passed Context, so the SoundCloud
        // and Shoutcast getters need no Context argument and rely on whatever context DataHolder
        // returns.
        return DataHolder.getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString(key, defaultRoot);
    }

    public static String getSoundCloudApiRoot()
    {
        return getRoot("soundcloud_api_root_url", "https://api.soundcloud.com/");
    }

    public static String getShoutcastYpRoot()
    {
        return getRoot("shoutcast_yp_root_url", "http://yp.shoutcast.com/");
    }

    public static String getShoutcastApiRoot()
    {
        return getRoot("shoutcast_api_root_url", "http://api.shoutcast.com/");
    }

    public static String getShoutcastWwwRoot()
    {
        return getRoot("shoutcast_www_root_url", "https://www.shoutcast.com/");
    }

    /**
     * Each backend path getter concatenates the current root with a fixed suffix, so every call
     * re-reads the preference and follows a changed root at once.
     */
    public static String getApiGenresPath(Context context)
    {
        return getApiRoot(context) + "genres/";
    }

    public static String getApiV2GenresPath(Context context)
    {
        return getApiRoot(context) + "v2/genres/";
    }

    public static String getApiTracksPath(Context context)
    {
        return getApiRoot(context) + "me/playlistsongs/";
    }

    public static String getApiDevicesPath(Context context)
    {
        return getApiRoot(context) + "me/devices/";
    }

    public static String getApiPlayListsPath(Context context)
    {
        return getApiRoot(context) + "me/playlists/";
    }

    public static String getApiV2MoodsPath(Context context)
    {
        return getApiRoot(context) + "v2/moods/";
    }

    public static String getApiV2SearchPath(Context context)
    {
        return getApiRoot(context) + "v2/search/";
    }

    public static String getApiSoundCloudKeyPath(Context context)
    {
        return getApiRoot(context) + "soundcloud/currentkey";
    }

    public static String getApiSoundCloudAllKeysPath(Context context)
    {
        return getApiRoot(context) + "soundcloud/allkeys";
    }

    public static String getApiServerTimePath(Context context)
    {
        return getApiRoot(context) + "time/";
    }

    public static String getApiPlatformsPath(Context context)
    {
        return getApiRoot(context) + "platforms/";
    }

    public static String getAdditionalSoundCloudKeyPath(Context context)
    {
        return getApiRoot(context) + "/soundcloud/additional";
    }

    public static String getAllSoundCloudKeysPath(Context context)
    {
        return getApiRoot(context) + "/soundcloud/allKeys";
    }

    public static String getApiV2SongsSearchPath(Context context)
    {
        return getApiRoot(context) + "me/search/songs";
    }

    public static String getBlockedTermsPath(Context context)
    {
        return getApiRoot(context) + "v2/blocked";
    }

    public static String getApiV2ResetPasswordPath(Context context)
    {
        return getApiRoot(context) + "auth/resetPassword/";
    }

    public static String getApiV2ResavePasswordPath(Context context)
    {
        return getApiRoot(context) + "/auth/resavePassword/";
    }

    /**
     * Stores a new backend root only when it differs from the current one, so passing the current
     * value signs nobody out. commit() writes to disk before returning, so the new root is saved
     * before the sign-out and the splash restart that follow.
     */
    public static void setApiRoot(String newUrl, Context context)
    {
        // newUrl is dereferenced here, so a null argument throws NullPointerException before
        // anything is stored.
        if (!newUrl.equals(getApiRoot(context)))
        {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("MyPreferences", context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("api_root_url", newUrl);
            editor.commit();
            DataHolder.getAuthService().SignOut(true);                      // clean up
            UIManager.OpenSplashActivity(context);
        }
    }

    public static String getApiV2TrendingPath(Context context)
    {
        return getApiRoot(context) + "v2/trendings/";
    }

    /**
     * Builds a station playlist URL on the Shoutcast YP host by appending the id as a query value;
     * id 12345 gives the YP root + "sbin/tunein-station.pls?id=12345".
     */
    public static String getShoutcastStationsSourceUrl(long stationId)
    {
        return getShoutcastYpRoot() + "sbin/tunein-station.pls?id=" + stationId;
    }

    public static String getShoutcastGenresPath(Context context)
    {
        return getApiRoot(context) + "v2/shoutcast/genres";
    }

    /**
     * Goes to the Shoutcast API host, not the backend, with limit=50 and the key from Constants
     * added as query parameters.
     */
    public static String getShoutcastStationsTop500Path()
    {
        return getShoutcastApiRoot() + "legacy/Top500?limit=50&k=" + Constants.GetShoutcastKey();
    }

    public static String getStationsSearchPath(Context context)
    {
        return getApiRoot(context) + "me/search/stations";
    }

    public static String getStationsLikesPath(Context context)
    {
        return getApiRoot(context) + "v2/me/likes/stations/";
    }

    public static String getApiStationsViewsPath(Context context)
    {
        return getApiRoot(context) + "v2/me/views/stations";
    }
    public static String getPlaylistsLikesPath(Context context)
    {
        return getApiRoot(context) + "v2/me/likes/";
    }

    public static String getPlaylistsViewsPath(Context context)
    {
        return getApiRoot(context) + "v2/me/views/";
    }

    /**
     * Fixed package name string, independent of the running app's actual package.
     */
    public static String getProPackageString()
    {
        return "com.belbefen.music.playrv2";
    }

    /**
     * Same host and key scheme as the Top500 path, but queries "station/nowplaying" with no limit
     * parameter.
     */
    public static String getShoutcastStationsLiveSearchPath()
    {
        return getShoutcastApiRoot() + "station/nowplaying?k=" + Constants.GetShoutcastKey();
    }

    public static String getShoutcastStationsUndocumentedSourceUrl()
    {
        return getShoutcastWwwRoot() + "Player/GetStreamUrl";
    }

    public static String getShoutcastStationsPath(Context context)
    {
        return getApiRoot(context) + "v2/shoutcast/stations/";
    }


    /**
     * These three external links are fixed strings and, unlike the roots above, cannot be
     * overridden through preferences.
     */
    public static String getToneshubLink()
    {
        return "http://app.toneshub.com/?cid=2956";
    }

    public static String getWorldofmusicLink()
    {
        return "http://2956.worldofmusic.mobi/";
    }

    public static String getYoPlayerLink()
    {
        return "http://2956.yo-player.com/";
    }

}
