/*
 * A SugarRecord entity stored locally for messages of type "Block", "Ad" or "Update". Static
 * finders query the UID, TYPE, VERSION and IS_USED columns, and the Block, Update and random Ad
 * lookups compare VERSION with the app's current version name from DataHolder.
 * DeleteRemovedNotifications prunes stored rows that are missing from a fresh list.
 */
package com.belbefen.music.playrv2.Entities;

import com.orm.SugarRecord;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Notification extends SugarRecord {

    private String actionButtonName;
    /**
     * Ad lookups only return rows where this is false.
     */
    private boolean isUsed;
    private String lastModified;
    private String message;
    private String version;
    private Song song;
    private String title;
    private String type;
    private String uid;
    private String url;

    public Notification() {
    }

    // constructor with arguments
    public Notification(String title, String message, String url, String actionButtonName, String type, String version, String uid, String lastModified) {
        this.title = title;
        this.message = message;
        this.url = url;
        this.actionButtonName = actionButtonName;
        this.type = type;
        this.version = version;
        this.uid = uid;
        this.lastModified = lastModified;
        this.isUsed = false;

    }

    /**
     * Deletes every stored row whose UID is absent from the given list, using one "?" per uid:
     * uids a and b give "UID not in (?,?)". String.valueOf turns a null uid into the text "null".
     */
    public static void DeleteRemovedNotifications(List<Notification> notifications) {
        ArrayList<String> uidValues = new ArrayList<>();
        ArrayList<String> placeholders = new ArrayList<>();

        for (Notification n : notifications) {
            uidValues.add(String.valueOf(n.getUid()));
            placeholders.add("?");
        }

        deleteAll(Notification.class, String.format("UID not in (%s)", Utils.strJoin(placeholders, ",")), uidValues.toArray(new String[uidValues.size()]));
    }

    /**
     * Returns the first row with that UID, or null when there is none.
     */
    public static Notification FindNotificationByUid(String uid) {
        List<Notification> list = find(Notification.class, "UID == ?", String.valueOf(uid));

        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * The version name is formatted directly into the SQL text rather than passed as a bound
     * argument.
     */
    public static Notification GetBlockNotification() {
        List<Notification> list = find(Notification.class, String.format("TYPE == '%s' and VERSION == '%s'", "Block", DataHolder.getVersionName(DataHolder.getAppContext())));
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Counts unused Ads across all versions, while GetRandomAdNotification also filters by
     * version, so a nonzero count can still leave that method returning null.
     */
    public static long CountAdNotifications() {
        return count(Notification.class, String.format("TYPE == '%s' and IS_USED == 0", "Ad"), null);
    }

    /**
     * Picks uniformly among unused Ads for the current version.
     */
    public static Notification GetRandomAdNotification() {
        List<Notification> list = find(Notification.class, String.format("TYPE == '%s' and IS_USED == 0 and VERSION == '%s'", "Ad", DataHolder.getVersionName(DataHolder.getAppContext())));
        if (list != null && list.size() > 0) {
            return list.get(new Random().nextInt(list.size()));
        }
        return null;
    }

    public static Notification GetUpdateNotification() {
        List<Notification> list = find(Notification.class, String.format("TYPE == '%s' and VERSION == '%s'", "Update", DataHolder.getVersionName(DataHolder.getAppContext())));
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public String getActionButtonName() {
        return this.actionButtonName;
    }

    public void setActionButtonName(String actionButtonName) {
        this.actionButtonName = actionButtonName;
    }

    public String getLastModified() {
        // Keeps only digits, '-' and '?', so "ab-12?x3" becomes "-12?3". A null lastModified
        // throws here.
        return this.lastModified.replaceAll("[^-?0-9]+", "");
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Song getSong() {
        return this.song;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isUsed() {
        return this.isUsed;
    }

    public void setIsUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

}
