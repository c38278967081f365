/*
 * Collects static helpers used across the app: toasts posted to the main thread, text and number
 * formatting, screen size and density conversions, list and drawable tweaks, and data tasks for
 * search history, SoundCloud key checks and the server's platform settings. Most helpers keep no
 * state. The data helpers work through Sugar ORM records, and ParsePlatforms writes the same
 * "MyPreferences" keys that DataHolder reads back with its defaults. IsNetworkAvailable takes its
 * context from DataHolder, so it needs the application to be created first.
 */
package com.belbefen.music.playrv2.Common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Entities.Notification;
import com.belbefen.music.playrv2.Entities.PlayListData;
import com.belbefen.music.playrv2.Entities.SearchHistoryItem;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Network.NetworkResultWithCode;
import com.belbefen.music.playrv2.Network.RequestMaker;
import com.belbefen.music.playrv2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class Utils {

    /**
     * Analytics stand-in: the event is only logged, so any thread may call it.
     */
    public static void SendGoogleEvent(String screenName, String category, String action, String label, Context context) {
        Log.d("GoogleEvent", screenName + "; " + category + "; " + action + "; " + label);
    }

    public static void ShowToastMessage(final Context context, final String message) {
        // Posting to the main looper lets worker threads call this; the toast appears on a later
        // pass of the main thread, not before the call returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void ShowErrorToastMessage(Context context) {
        ShowToastMessage(context, context.getString(R.string.SomeErrorOccured));
    }

    public static boolean IsNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DataHolder.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the info is null, which is reported as unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //region Text

    /**
     * Upper-cases the first letter of every space-separated word and leaves the rest as it is;
     * null gives "".
     */
    public static String CapitalizeString(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        // Starts as true so the first character is upper-cased. After that, a character is
        // upper-cased only when the one before it was whitespace of any kind, so "aBC  dEF"
        // becomes "ABC  DEF".
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (wordStart) {
                chars[i] = Character.toUpperCase(chars[i]);
            }
            wordStart = Character.isWhitespace(chars[i]);
        }
        return String.valueOf(chars);
    }

    public static String CapitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // "abc" gives "Abc"; a single character comes back upper-cased.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * m:ss below an hour, h:mm:ss from an hour on; e.g. 65000 gives "1:05" and 3661000 "1:01:01".
     */
    public static String FormatTimeFromMs(long ms) {
        // Integer division drops the leftover milliseconds, so 65999 still gives "1:05".
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Counters as shown in lists: below 1000 as they are, then thousands ("K") and millions ("M")
     * cut down to one decimal, which is left out when it is 0; e.g. 1500 gives "1.5K", 2000000
     * "2M". A null counter counts as 0.
     */
    public static String formatStringNumber(Long number) {
        return formatStringNumber(number == null ? 0 : number.longValue());
    }

    public static String formatStringNumber(long number) {
        if (number < 1000) {
            return String.valueOf(number);
        }
        // tenths is the value in tenths of the unit, truncated: 1049 gives 10 and so "1K", 999999
        // gives 9999 and "999.9K", and 1250000 gives 12 and "1.2M".
        long tenths = number < 1000000 ? number / 100 : number / 100000;
        String suffix = number < 1000000 ? "K" : "M";
        if (tenths % 10 == 0) {
            return String.valueOf(tenths / 10) + suffix;
        }
        // String.format uses the default locale here, so the decimal separator and the digits
        // follow that locale.
        return String.format("%.1f%s", tenths / 10.0, suffix);
    }

    /**
     * Turns Arabic-Indic and Persian digits (and the Arabic decimal separator) into 0-9 and ".",
     * as String.format gives them under those locales.
     */
    public static String ArabicToRegularNumbersString(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '\u0660' && chars[i] <= '\u0669') {
                // Both digit blocks run in order from their zero, so the offset from the block's
                // start gives the digit: U+0663 becomes '3' and U+06F7 becomes '7'.
                chars[i] = (char) ('0' + chars[i] - '\u0660');
            } else if (chars[i] >= '\u06F0' && chars[i] <= '\u06F9') {
                chars[i] = (char) ('0' + chars[i] - '\u06F0');
            } else if (chars[i] == '\u066B') {
                chars[i] = '.';
            }
        }
        return String.valueOf(chars);
    }

    public static String strJoin(String[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        // No separator goes before the first value, and an empty array gives "". A null element is
        // appended as "null".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }

    public static String strJoin(ArrayList<String> values, String separator) {
        return strJoin(values.toArray(new String[values.size()]), separator);
    }

    /**
     * Removes every leading (fromStart) or trailing character that is one of chars.
     */
    public static String Trim(String text, String chars, boolean fromStart) {
        // Trims one side per call: Trim("//a//", "/", true) gives "a//". When every character
        // matches, the result is "".
        int start = 0;
        int end = text.length();
        if (fromStart) {
            while (start < end && chars.indexOf(text.charAt(start)) >= 0) {
                start++;
            }
        } else {
            while (end > start && chars.indexOf(text.charAt(end - 1)) >= 0) {
                end--;
            }
        }
        return text.substring(start, end);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //endregion

    //region Screen

    public static float ConvertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over 160, so 10 dp at 480 dpi is 30 px.
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static float ConvertPixelsToDp(float px, Context context) {
        return px * DisplayMetrics.DENSITY_DEFAULT / context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int GetScreenHeightOnPx(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static int GetScreenWidthOnPx(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size.x;
    }

    public static int GetStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no such dimen.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int GetActionBarHeightOnDp(Context context) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return 0;
        }
        // The theme value is resolved in pixels, then converted to dp and truncated by the int
        // cast: 168 px at 480 dpi gives 56.
        int px = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        return (int) ConvertPixelsToDp(px, context);
    }

    public static void HideKeypadGlobal(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isServiceRunningOnForeground(Class<?> serviceClass, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the full class name and counts the service only when it runs in the
        // foreground.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tints the drawable itself (no mutate), so other users of the same drawable change too.
     */
    public static void applyNewColor(Drawable drawable, String hexColor) {
        drawable.setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
    }

    public static Drawable getAssetImage(Context context, String name) throws IOException {
        // Reads from the "drawable/" folder in assets, not from resources; a missing file throws
        // IOException.
        return Drawable.createFromStream(context.getAssets().open("drawable/" + name), null);
    }

    public static Uri GetAlbumImageUrl(Long albumId) {
        // albumId is unboxed when it is appended, so it must not be null.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Adds the "no items" header once; the fragments remove it by its id, playlist_title_layout.
     */
    public static void AddNoItemsToShowView(Context context, ListView listView, boolean show) {
        // When show is false nothing is added; the header is added as unselectable and with no
        // data object.
        if (show && listView.findViewById(R.id.playlist_title_layout) == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_play_list_title, listView, false);
            listView.addHeaderView(view, null, false);
        }
    }

    /**
     * The app has no home-screen widget, so there is nothing to update.
     */
    public static void UpdateWidget(Context context) {
    }

    //endregion

    //region Data

    public static void SaveHistory(String text) {
        // An existing row with the same text is reused and only its date is updated, so a repeated
        // search does not create a duplicate.
        List<SearchHistoryItem> items = SearchHistoryItem.find(SearchHistoryItem.class, "TEXT = ?", text);
        SearchHistoryItem item = items.size() > 0 ? items.get(0) : new SearchHistoryItem(text);
        item.updateDate();
        item.save();
    }

    /**
     * Newest first.
     */
    public static List<SearchHistoryItem> GetHistory() {
        // ID DESC puts the most recently inserted row first among rows with equal dates.
        return SearchHistoryItem.listAll(SearchHistoryItem.class, "DATE DESC, ID DESC");
    }

    public static void fillDefaultPlaylistData() {
        // Resets the shared playlist data to one that holds no songs.
        DataHolder.setPlayListData(new PlayListData(new ArrayList<Song>(), "", -1L));
    }

    /**
     * Asks SoundCloud for one track with the key: false when it answers 401, 403 or 429.
     */
    public static boolean CheckIfKeyIsAuthorized(String key, Context context) {
        try {
            // Asks for a single track, so the check costs one small request.
            NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(UrlHelper.getSoundCloudApiRoot() + "tracks?client_id=" + key + "&limit=1", Enums.Verbs.GET, null, context);
            return result.getCode() != 401 && result.getCode() != 403 && result.getCode() != 429;
        } catch (TimeoutException e) {
            e.printStackTrace();
            // A timeout is not taken as a rejection, so the key counts as authorized.
            return true;
        }
    }

    /**
     * Stores the platform settings the server sends (every field is required) and its
     * notifications; false for an empty reply.
     */
    public static boolean ParsePlatforms(String json, Context context) throws JSONException {
        // null and "" both count as an empty reply.
        if (json == null || json.isEmpty()) {
            return false;
        }
        JSONObject settings = new JSONObject(json);
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        // The getters throw JSONException on a field that is missing or cannot be converted. That
        // happens before commit, so a bad reply leaves every stored setting as it was.
        editor.putString("NativeAdvertiserId", settings.getString("NativeAdvertiserId"));
        editor.putString("NativeSearchAdvertiserId", settings.getString("NativeSearchAdvertiserId"));
        editor.putBoolean("ThisRingtoneButtonEnabled", settings.getBoolean("ThisRingtoneButtonEnabled"));
        editor.putBoolean("WatchThisVideoButtonEnabled", settings.getBoolean("WatchThisVideoButtonEnabled"));
        editor.putBoolean("FindThisLyricButtonEnabled", settings.getBoolean("FindThisLyricButtonEnabled"));
        editor.putBoolean("CompanyAdButtonEnabled", settings.getBoolean("CompanyAdButtonEnabled"));
        editor.putBoolean("SongNotificationsEnabled", settings.getBoolean("SongNotificationsEnabled"));
        editor.putInt("AccountSyncTimeInSeconds", settings.getInt("AccountSyncTimeInSeconds"));
        editor.putLong("NotificationStartInMs", settings.getLong("NotificationStartInMs"));
        editor.putLong("NotificationReminderInMs", settings.getLong("NotificationReminderInMs"));
        editor.putInt("RaterShowAfterAppLaunches", settings.getInt("RaterShowAfterAppLaunches"));
        editor.putString("ShoutCastKey", settings.getString("ShoutCastKey"));
        editor.putString("SystemPlaylistsOrderBy", settings.getString("SystemPlaylistsOrderBy"));
        editor.putString("RadioStationsOrderBy", settings.getString("RadioStationsOrderBy"));
        // The notifications are also parsed before commit, so a missing or malformed array aborts
        // the whole update.
        List<Notification> notifications = ApiParser.ParseNotifications(settings.getJSONArray("Notifications"));
        editor.commit();

        // Malformed notifications come back as null and are left out.
        notifications.removeAll(Collections.singleton((Notification) null));
        Notification.DeleteRemovedNotifications(notifications);
        for (Notification notification : notifications) {
            Notification stored = Notification.FindNotificationByUid(notification.getUid());
            // A notification is saved only when it is new or its last-modified value differs from
            // the stored one; unchanged ones are not written again.
            if (stored == null || !stored.getLastModified().equals(notification.getLastModified())) {
                if (stored != null) {
                    // Copying the stored row's id makes save update that row instead of inserting
                    // a second one.
                    notification.setId(stored.getId());
                }
                notification.save();
            }
        }
        return true;
    }

    //endregion
}
