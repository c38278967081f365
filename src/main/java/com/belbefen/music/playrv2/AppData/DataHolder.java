/*
 * Acts as the application object: on creation it records itself as the app-wide context, starts
 * the notification and synchronization services, and listens for call-state changes. Its static
 * members hold the process-wide playback state and lazily built shared helpers. They also wrap the
 * "MyPreferences" file with typed getters and setters, whose defaults apply until a value is
 * stored. Many statics use appContext, so they work only after onCreate has run. The synchronized
 * static methods all share the class lock, so building a helper also waits on GetSoundCloudId and
 * the other synchronized accessors.
 */
package com.belbefen.music.playrv2.AppData;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belbefen.music.playrv2.ApplicationListeners.HeadsetIntentReceiver;
import com.belbefen.music.playrv2.ApplicationListeners.PhoneListener;
import com.belbefen.music.playrv2.Common.ApiSynchronizer;
import com.belbefen.music.playrv2.Common.Auth;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SoundCloudKey;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.Services.MusicService;
import com.belbefen.music.playrv2.Services.NotificationService;
import com.belbefen.music.playrv2.lazylist.ImageLoader;
import com.orm.SugarApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The application: holds the app-wide state and the settings kept in the "MyPreferences" file.
 * Settings sent by the server (Utils.ParsePlatforms) default to ads and extra buttons off.
 */
public class DataHolder extends SugarApp {

    public static final int NOTIFY_ID = 7001;

    private static DataHolder appContext;
    /**
     * Null until setMusicService is called from outside.
     */
    private static MusicService musicService;
    private static Auth authService;
    private static ApiSynchronizer synchronizerInstance;
    /**
     * Shared playback state that other classes set and read; these are plain static fields with no
     * locking.
     */
    private static Song currentlyPlayed;
    private static PlayListData playListData;
    private static boolean systemPaused;
    private static HeadsetIntentReceiver headsetIntentReceiver;
    private static ImageLoader imageLoader;
    /**
     * Null means no key has been chosen yet; see GetSoundCloudId.
     */
    private static String currentSoundCloudKey;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first in onCreate, so that the services started next, and any static accessor they
        // reach, find a context.
        appContext = this;
        startService(new Intent(this, NotificationService.class));
        startService(new Intent(this, com.belbefen.music.playrv2.Services.ApiSynchronizer.class));
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only call-state events are requested; PhoneListener gets this application as its
        // context.
        telephonyManager.listen(new PhoneListener(this), PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Every read and write goes through the application context, so the same file is used
     * whichever activity or service passes its context.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    //region Runtime state

    public static DataHolder getAppContext() {
        return appContext;
    }

    public static MusicService getMusicService() {
        return musicService;
    }

    public static void setMusicService(MusicService service) {
        musicService = service;
    }

    /**
     * Built on first use from appContext, which is null before onCreate. Being synchronized, two
     * threads calling at once get the same instance.
     */
    public static synchronized Auth getAuthService() {
        if (authService == null) {
            authService = new Auth(appContext);
        }
        return authService;
    }

    public static synchronized ApiSynchronizer getSynchronizerInstance() {
        if (synchronizerInstance == null) {
            synchronizerInstance = new ApiSynchronizer(appContext);
        }
        return synchronizerInstance;
    }

    public static Song getCurrentlyPlayed() {
        return currentlyPlayed;
    }

    public static void setCurrentlyPlayed(Song song) {
        currentlyPlayed = song;
    }

    public static PlayListData getPlayListData() {
        return playListData;
    }

    public static void setPlayListData(PlayListData data) {
        playListData = data;
    }

    public static boolean isSystemPaused() {
        return systemPaused;
    }

    public static void setSystemPaused(boolean paused) {
        systemPaused = paused;
    }

    public static synchronized HeadsetIntentReceiver getHeadsetIntentReceiver() {
        if (headsetIntentReceiver == null) {
            headsetIntentReceiver = new HeadsetIntentReceiver();
        }
        return headsetIntentReceiver;
    }

    /**
     * The first caller's application context is kept; contexts passed on later calls are ignored.
     */
    public static synchronized ImageLoader GetImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context.getApplicationContext());
        }
        return imageLoader;
    }

    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be null, so callers get "" instead, both then and when the package
            // is not found.
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    //endregion

    //region Server settings (stored by Utils.ParsePlatforms)

    public static String GetNativeAdvertiserId(Context context) {
        // Each getter here returns its default until ParsePlatforms has stored a value: empty ids
        // and keys, and false for every flag.
        return getPreferences(context).getString("NativeAdvertiserId", "");
    }

    public static String GetNativeSearchAdvertiserId(Context context) {
        return getPreferences(context).getString("NativeSearchAdvertiserId", "");
    }

    public static boolean GetThisRingtoneButtonEnabled(Context context) {
        return getPreferences(context).getBoolean("ThisRingtoneButtonEnabled", false);
    }

    public static boolean GetWatchThisVideoButtonEnabled(Context context) {
        return getPreferences(context).getBoolean("WatchThisVideoButtonEnabled", false);
    }

    public static boolean GetFindThisLyricButtonEnabled(Context context) {
        return getPreferences(context).getBoolean("FindThisLyricButtonEnabled", false);
    }

    public static boolean GetCompanyAdButtonIsEnabled(Context context) {
        return getPreferences(context).getBoolean("CompanyAdButtonEnabled", false);
    }

    public static boolean GetIsSongNotificationsEnabled(Context context) {
        return getPreferences(context).getBoolean("SongNotificationsEnabled", false);
    }

    public static int GetAccountSyncTimeInSeconds(Context context) {
        // Defaults to 300 seconds, which is five minutes.
        return getPreferences(context).getInt("AccountSyncTimeInSeconds", 300);
    }

    public static long GetNotificationStartInMs(Context context) {
        return getPreferences(context).getLong("NotificationStartInMs", 0);
    }

    public static long GetNotificationReminderInMs(Context context) {
        // Defaults to 3600000 ms, which is one hour, while the start delay above defaults to 0.
        return getPreferences(context).getLong("NotificationReminderInMs", 3600000);
    }

    public static int GetRaterShowAfterAppLaunches(Context context) {
        return getPreferences(context).getInt("RaterShowAfterAppLaunches", 0);
    }

    public static String GetShoutCastKey(Context context) {
        return getPreferences(context).getString("ShoutCastKey", "");
    }

    public static String getSystemPlaylistsOrderByString() {
        // Reads through appContext rather than a parameter, so it needs onCreate to have run.
        return getPreferences(appContext).getString("SystemPlaylistsOrderBy", "LAST_MODIFIED");
    }

    public static String getRadioStationsOrderByString() {
        return getPreferences(appContext).getString("RadioStationsOrderBy", "LAST_MODIFIED");
    }

    public static void SetBlockedStringsArray(String blockedStringsJson, Context context) {
        // Stores the JSON text as given; it is not parsed here.
        getPreferences(context).edit().putString("blocked_strings", blockedStringsJson).commit();
    }

    //endregion

    //region Stored app state

    public static Date GetLastSynchronizerRunTime(Context context) {
        // A run that never happened, or one that was cleared, gives new Date(0), the epoch, so an
        // elapsed-time check finds a very large gap.
        return new Date(getPreferences(context).getLong("last_synchronizer_run_time", 0));
    }

    public static void UpdateLastSynchronizerRunTime(Context context) {
        // commit writes synchronously and returns only after the value is stored, unlike apply.
        getPreferences(context).edit().putLong("last_synchronizer_run_time", new Date().getTime()).commit();
    }

    public static void ClearLastSynchronizerRunTime(Context context) {
        // Removing the key makes GetLastSynchronizerRunTime fall back to the epoch again.
        getPreferences(context).edit().remove("last_synchronizer_run_time").commit();
    }

    public static void SetIsRestoreDataNeeded(Context context, boolean isNeeded) {
        getPreferences(context).edit().putBoolean("is_restore_data_needed", isNeeded).commit();
    }

    public static void SetFlipperPassed(Context context) {
        getPreferences(context).edit().putBoolean("flipper_passed", true).commit();
    }

    /**
     * Read by the start screen: the tour is shown until SetFlipperPassed.
     */
    public static boolean GetFlipperPassed(Context context) {
        return getPreferences(context).getBoolean("flipper_passed", false);
    }

    public static boolean GetIsRadioNewUsed(Context context) {
        return getPreferences(context).getBoolean("is_radio_new_used", false);
    }

    /**
     * Called by the radio screen; the drawer then drops its "new" badge.
     */
    public static void SetIsRadioNewUsed(Context context) {
        getPreferences(context).edit().putBoolean("is_radio_new_used", true).commit();
    }

    public static String GetLastSearchedTerm(Context context) {
        return getPreferences(context).getString("last_searched_term", "");
    }

    /**
     * Overwrites the previous term, so only the latest one is kept.
     */
    public static void SaveLastSearchedTerm(String term, Context context) {
        getPreferences(context).edit().putString("last_searched_term", term).commit();
    }

    public static String GetUserEmail(Context context) {
        return getPreferences(context).getString("user_email", "");
    }

    public static void SaveUserEmail(String email, Context context) {
        getPreferences(context).edit().putString("user_email", email).commit();
    }

    public static String GetUserLastLoginEmail(Context context) {
        return getPreferences(context).getString("user_last_login_email", "");
    }

    public static void SaveUserLastLoginEmail(String email, Context context) {
        getPreferences(context).edit().putString("user_last_login_email", email).commit();
    }

    public static String GetLastShowedNotificationType(Context context) {
        return getPreferences(context).getString("last_showed_notification_type", "");
    }

    public static void SaveLastShowedNotificationType(Context context, String notificationType) {
        getPreferences(context).edit().putString("last_showed_notification_type", notificationType).commit();
    }

    public static Date GetLastSeenTime(Context context) {
        // Gives the epoch when no time was ever stored, as do the other time getters in this
        // region.
        return new Date(getPreferences(context).getLong("last_seen_time", 0));
    }

    /**
     * Called when a screen is left; NotificationService waits from this time.
     */
    public static void UpdateLastSeenTime(Context context) {
        getPreferences(context).edit().putLong("last_seen_time", new Date().getTime()).commit();
    }

    public static Date GetLastNotificationShow(Context context) {
        return new Date(getPreferences(context).getLong("last_notification_show", 0));
    }

    public static void UpdateLastNotificationShow(Context context) {
        getPreferences(context).edit().putLong("last_notification_show", new Date().getTime()).commit();
    }

    //endregion

    //region Catalogue data

    /**
     * The key replaced by MusicService after a rejected one, else a key picked from the stored
     * SoundCloudKey rows; "" when none is stored.
     */
    public static synchronized String GetSoundCloudId() {
        // With no stored keys it returns "" without caching anything, so a later call tries again
        // once keys exist. A key once chosen stays until ReplaceCurrentSoundCloudKey.
        if (currentSoundCloudKey == null) {
            List<SoundCloudKey> keys = SoundCloudKey.GetAllKeys();
            if (keys.size() == 0) {
                return "";
            }
            // A uniform pick: with 4 stored keys, nextInt(4) gives an index from 0 to 3.
            currentSoundCloudKey = keys.get(new Random().nextInt(keys.size())).getSoundCloudKey();
        }
        return currentSoundCloudKey;
    }

    public static synchronized void ReplaceCurrentSoundCloudKey(String soundCloudKey) {
        // Takes the same lock as GetSoundCloudId. Passing null makes the next GetSoundCloudId pick
        // a random stored key again.
        currentSoundCloudKey = soundCloudKey;
    }

    public static Collection<String> getKnownGenres() {
        List<String> genres = new ArrayList<>();
        // Names come out in the order GetCatagories returns the categories, and duplicates are
        // kept.
        for (Category category : Category.GetCatagories(Enums.DataResourceType.GENRE)) {
            genres.add(category.getName());
        }
        return genres;
    }

    public static List<SystemPlayList> GetTrendingPlaylists(Context context) {
        Category trending = Category.GetTrendingCategory();
        // Returns null, not an empty list, when there is no trending category, so callers must
        // check for it.
        return trending != null ? trending.GetAllSystemPlaylistsFromDb() : null;
    }

    //endregion
}
