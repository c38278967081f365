/*
 * Records like and views actions against an item uid as Sugar rows, each with a status and a
 * numeric value, and finds them with fixed where-clauses. LIKE rows belong to playlists and
 * STATION_LIKE rows to stations. The combination of status and VALUE 0 or 1 picks out each pending
 * set, for example NEW with 0, NEW with 1, or DELETE with 0. Once synced, the setXLikeSynchronized
 * helpers remove rows marked DELETE and mark the rest SYNCHRONIZED.
 */
package com.belbefen.music.playrv2.Entities;

import com.orm.SugarRecord;
import com.belbefen.music.playrv2.Common.Enums;

import java.util.List;

public class SyncAction extends SugarRecord {
    private String Uid;
    private Enums.EntityAction action;
    private Enums.EntityStatus status;
    private Long value;

    public SyncAction() {

    }

    public SyncAction(String uid, Enums.EntityAction action, Enums.EntityStatus status, Long value) {
        this.Uid = uid;
        this.action = action;
        this.status = status;
        this.value = value;
    }

    /**
     * True when any LIKE row for the uid is not marked DELETE. A null uid becomes the text "null"
     * through String.valueOf.
     */
    public static boolean CheckIfPlaylistLiked(String uid) {
        List<SyncAction> likeActions = SyncAction.find(SyncAction.class,String.format("UID = ? and ACTION = '%s' and STATUS != '%s'", "LIKE", "DELETE"), String.valueOf(uid));
        return likeActions.size() > 0 ? true : false;
    }

    public static boolean CheckIfStationLiked(String uid) {
        List<SyncAction> likeActions = SyncAction.find(SyncAction.class,String.format("UID = ? and ACTION = '%s' and STATUS != '%s'", "STATION_LIKE", "DELETE"), String.valueOf(uid));
        return likeActions.size() > 0 ? true : false;
    }

    /**
     * Selects LIKE rows that are still NEW with VALUE 1, as opposed to the VALUE 0 rows
     * FindNewPlaylistsLikeActions returns.
     */
    public static List<SyncAction> FindAllPlaylistsHideLikeActions() {
        return SyncAction.find(SyncAction.class, String.format("ACTION = 'LIKE' and STATUS = '%s' and VALUE = 1", "NEW"));
    }

    /**
     * Selects LIKE rows flagged DELETE with VALUE 0.
     */
    public static List<SyncAction> FindAllPlaylistsUnLikeActions() {
        return SyncAction.find(SyncAction.class, String.format("ACTION = 'LIKE' and STATUS = '%s' and VALUE = 0", "DELETE"));
    }

    public static List<SyncAction> FindAllStationHideLikeActions() {
        return SyncAction.find(SyncAction.class, String.format("ACTION = 'STATION_LIKE' and STATUS = '%s' and VALUE = 1", "NEW"));
    }

    public static List<SyncAction> FindAllStationUnLikeActions() {
        return SyncAction.find(SyncAction.class, String.format("ACTION = 'STATION_LIKE' and STATUS = '%s' and VALUE = 0", "DELETE"));
    }

    /**
     * Ignores status, so a row flagged DELETE is still returned; the first match wins when several
     * exist.
     */
    public static SyncAction FindLikeActionByUid(String uid) {
        List<SyncAction> likeActions = SyncAction.find(SyncAction.class,"UID = ? and ACTION = 'LIKE'", String.valueOf(uid));
        return likeActions.size() > 0 ? likeActions.get(0) : null;
    }

    public static List<SyncAction> FindNewPlaylistsLikeActions() {
        return SyncAction.find(SyncAction.class, String.format("ACTION = 'LIKE' and STATUS = '%s' and VALUE = 0", "NEW"));
    }

    public static List<SyncAction> FindNewStationsLikeActions() {
        return SyncAction.find(SyncAction.class, String.format("ACTION = 'STATION_LIKE' and STATUS = '%s' and VALUE = 0", "NEW"));
    }

    public static SyncAction FindStationLikeActionByUid(String uid) {
        List<SyncAction> likeActions = SyncAction.find(SyncAction.class,"UID = ? and ACTION = 'STATION_LIKE'", String.valueOf(uid));
        return likeActions.size() > 0 ? likeActions.get(0) : null;
    }

    public static SyncAction FindStationViewsActionByUid(String uid) {
        // SQLite accepts == as equality, so this matches like the single = used elsewhere.
        List<SyncAction> viewsActions = SyncAction.find(SyncAction.class,"UID == ? and ACTION == 'STATION_VIEWS'", String.valueOf(uid));
        return viewsActions.size() > 0 ? viewsActions.get(0) : null;
    }

    public static SyncAction FindViewsActionByUid(String uid) {
        List<SyncAction> viewsActions = SyncAction.find(SyncAction.class,"UID == ? and ACTION == 'VIEWS'", String.valueOf(uid));
        return viewsActions.size() > 0 ? viewsActions.get(0) : null;
    }

    /**
     * A row flagged DELETE is removed for good, since SyncAction does not override delete. Any
     * other row becomes SYNCHRONIZED; nothing happens when no LIKE row exists for the uid.
     */
    public static void setPlaylistLikeSynchronized(String itemUid) {
        SyncAction action = SyncAction.FindLikeActionByUid(itemUid);
        if(action != null) {
            if (action.getStatus() == Enums.EntityStatus.DELETE) {
                action.delete();
            }
            else {
                action.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                action.save();
            }
        }
    }

    /**
     * Same as setPlaylistLikeSynchronized, but acts on the STATION_LIKE row for the uid.
     */
    public static void setStationLikeSynchronized(String uid) {
        SyncAction action = SyncAction.FindStationLikeActionByUid(uid);
        if(action != null) {
            if (action.getStatus() == Enums.EntityStatus.DELETE) {
                action.delete();
            }
            else {
                action.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                action.save();
            }
        }
    }

    public Enums.EntityAction getAction() {
        return action;
    }

    public Enums.EntityStatus getStatus() {
        return status;
    }

    public String getUid() {
        return Uid;
    }

    public Long getValue() {
        return value;
    }

    public void setAction(Enums.EntityAction action) {
        this.action = action;
    }

    public void setStatus(Enums.EntityStatus status) {
        this.status = status;
    }

    public void setUid(String uid) {
        Uid = uid;
    }

    public void setValue(Long value) {
        this.value = value;
    }
}
