/*
 * A radio station record stored through SugarRecord. Its likes and views are tracked as SyncAction
 * rows keyed by the station uid, using a status (NEW, SYNCHRONIZED, DELETE) and a numeric value.
 * The class converts a station into a radio-type Song for playback, builds a Branch share link
 * from its exposed fields, and finds stations by genre through the ShoutcastGenreStation links.
 * Like changes also send local broadcasts so that the station list and the player refresh.
 */
package com.belbefen.music.playrv2.Entities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Runnable.ShareRunnable;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShoutcastStation extends SugarRecord {
    @Expose
    private String name;

    @Expose
    private String mediaType;

    @Expose
    private Long shoutcastId;

    @Expose
    private int bitRate;

    @Expose
    private int Listeners;

    @Expose
    private String uid;

    @Expose
    private String image;

    @Expose
    private String lastModified;

    @Expose
    private Long likes;

    @Expose
    private Long views;

    @Expose
    private String sources;

    @Ignore
    private String currentlyPlayed;

    @Ignore
    private int position;

    public ShoutcastStation() {
    }

    public ShoutcastStation(String name, String mediaType, Long shoutcastId, int bitRate, int listeners, String uid, String lastModified, Long likes, Long views, String sources) {
        this.name = name;
        this.mediaType = mediaType;
        this.shoutcastId = shoutcastId;
        this.bitRate = bitRate;
        this.Listeners = listeners;
        this.uid = uid;
        this.lastModified = lastModified;
        this.likes = likes;
        this.views = views;
        this.sources = sources;
    }

    public static List<SyncAction> AllViewsActions() {
        // Lists the stored view-count actions whose value is above zero.
        return SyncAction.find(SyncAction.class, "ACTION == 'STATION_VIEWS' and VALUE > 0");
    }

    public static void DeleteStationUnlikedActionsOnSynchronization(List<ShoutcastStation> syncedUnlikedStations) {
        List<String> uids = new ArrayList<String>();
        List<String> placeholders = new ArrayList<String>();
        for(ShoutcastStation station : syncedUnlikedStations) {
            uids.add(String.valueOf(station.getUid()));
            placeholders.add("?");
        }
        // Builds one "?" per station, joined with commas, so each uid is bound as a parameter; two
        // stations give "UID not in (?,?)". The deleteAll call then drops every like action whose
        // uid is not in that list.
        String query = String.format("UID not in (%s) and ACTION = 'STATION_LIKE'", Utils.strJoin((ArrayList<String>) placeholders, ","));
        SyncAction.deleteAll(SyncAction.class, query, uids.toArray(new String[uids.size()]));
    }

    public static List<ShoutcastStation> GetLikedStations() {
        // A station counts as liked when its like action is not marked DELETE and has value 0;
        // value 1 is a hidden like. Newest action comes first, and the inner join leaves out likes
        // that have no stored station row.
        String query = "select SHOUTCAST_STATION.* from SHOUTCAST_STATION inner join SYNC_ACTION on SHOUTCAST_STATION.UID = SYNC_ACTION.UID where SYNC_ACTION.ACTION = 'STATION_LIKE' and SYNC_ACTION.STATUS != 'DELETE' and SYNC_ACTION.VALUE = 0 order by SYNC_ACTION.ID desc";
        List<ShoutcastStation> stations = ShoutcastStation.findWithQuery(ShoutcastStation.class, query);
        return stations;
    }

    public static ShoutcastStation GetStationByUid(String uid) {
        List<ShoutcastStation> resList = SugarRecord.find(ShoutcastStation.class, "UID == ?", String.valueOf(uid));
        if(resList != null && resList.size() > 0) {
            return resList.get(0);
        } else {
            return null;
        }
    }

    public static List<ShoutcastStation> GetStationsByGenreUid(String genreUid, boolean forceOrderByLastModified) {
        // Uses the column name from DataHolder unless forced to LAST_MODIFIED. NAME sorts
        // ascending and any other column descending, so forcing gives "LAST_MODIFIED DESC". The
        // column is written into the SQL text, not bound.
        String order = (!forceOrderByLastModified) ? DataHolder.getRadioStationsOrderByString() : "LAST_MODIFIED";
        String orderBy = "NAME".equals(order) ? "ASC" : "DESC";
        // First reads the genre's link rows, then loads the stations whose uid is in that list,
        // with one bound placeholder per uid.
        List<ShoutcastGenreStation> genreStations = ShoutcastGenreStation.find(ShoutcastGenreStation.class, "GENRE_UID == ?", String.valueOf(genreUid));
        List<String> uids = new ArrayList<String>();
        List<String> placeholders = new ArrayList<String>();
        for(ShoutcastGenreStation genreStation : genreStations) {
            uids.add(String.valueOf(genreStation.getStationUid()));
            placeholders.add("?");
        }

        List<ShoutcastStation> result = find(ShoutcastStation.class, String.format("UID in (%s) ORDER BY %s %s", Utils.strJoin((ArrayList<String>) placeholders, ","), order, orderBy), uids.toArray(new String[uids.size()]));
        return result;
    }

    /**
     * Maps the station to a radio Song that plays from the given proxy URL, with duration 0 and
     * the station id in the Song's id field.
     */
    public Song ConvertStationToSongEntity(String proxyPlayUrl) {
        Song song = new Song();
        song.setRadioType();
        song.setTitle(this.getName());
        song.setUid(this.getUid());
        song.setPath(proxyPlayUrl);
        song.setDuration(0L);
        song.setOriginalImage(this.getImage());
        // getImage never returns null, so replace is safe; an image ending "large.jpg" gets the
        // name "t300x300.jpg" instead, and any other image is kept as it is.
        song.setBigImage(this.getImage().replace("large.jpg", "t300x300.jpg"));
        song.setSmallImage(this.getImage());
        song.setOriginalImage(this.getImage());
        song.setPosition(this.getPosition());
        song.setSoundCloudId(this.getShoutcastId());
        return song;
    }

    public void GenerateShareLink(final Context context, final ShareRunnable callback) {
        // When offline, it shows a toast and runs the callback with an empty link, so the caller
        // still gets an answer.
        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));

            if (callback != null) {
                callback.link = "";
                callback.run();
            }
            return;
        }

        // Serializes only the @Expose fields; the result travels in the link as "station_json"
        // metadata.
        String stationJson = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);

        String imageUrl = this.getImage();

        if (imageUrl == null || imageUrl.isEmpty()) {
            // With no station image, the link uses a placeholder image under the API root.
            imageUrl = UrlHelper.getApiRoot(DataHolder.getAppContext()) + "images/placeholder.png";
        }

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject();

        branchUniversalObject.setTitle(String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(this.getName())));
        branchUniversalObject.setContentImageUrl(imageUrl);
        branchUniversalObject.setContentIndexingMode(BranchUniversalObject.ContentIndexMode.PUBLIC);
        branchUniversalObject = branchUniversalObject.addContentMetadata("station_json", stationJson);

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setChannel("playo");
        linkProperties.setFeature("android station");

        // The link is made asynchronously. On error the toast is shown and the callback does not
        // run; on success the link gets "?key=" plus its last path segment, so a URL ending "/abc"
        // becomes ".../abc?key=abc".
        branchUniversalObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, io.branch.referral.BranchError error) {
                if (error != null) {
                    Utils.ShowToastMessage(context, error.getMessage());
                } else if (callback != null) {
                    String[] urlSegements = url.split("/");
                    if (urlSegements.length > 0)
                        callback.link = url + "?key=" + urlSegements[urlSegements.length - 1];
                    else
                        callback.link = "";
                    callback.run();
                }
            }
        });
    }

    public String[] GetSourcesArray() {
        // A null value gives an empty array, and an empty string gives one empty element.
        if (this.sources == null)
            return new String[]{};

        return this.sources.split(",");
    }

    public void IncreaseNumberOfViews() {
        // The first view creates a NEW action with value 1; later views add 1 to the value and
        // leave the action's status as it is.
        SyncAction action = SyncAction.FindStationViewsActionByUid(this.getUid());

        if(action == null) {
            action = new SyncAction(this.getUid(), Enums.EntityAction.STATION_VIEWS, Enums.EntityStatus.NEW, 1L);
        } else {
            action.setValue(action.getValue() + 1L);
        }
        action.save();
    }

    public boolean IsLiked() {
        return SyncAction.CheckIfStationLiked(this.getUid());
    }

    /**
     * Stores a like of the station that the server reports as an already synchronized action.
     * @param baseLiked - false for a shown like (value 0, listed as liked), true for one the server
     *                  lists as removed (value 1, a hidden like, as the Remove menu item makes)
     */
    public void SetBaseLiked(boolean baseLiked) {
        // Marked SYNCHRONIZED.
        SyncAction action = SyncAction.FindStationLikeActionByUid(this.getUid());

        // Creates or overwrites the like action, and always marks it SYNCHRONIZED, so any local
        // NEW or DELETE state is replaced.
        if(action == null) {
            (new SyncAction(this.getUid(), Enums.EntityAction.STATION_LIKE, Enums.EntityStatus.SYNCHRONIZED, baseLiked ? 1L : 0L)).save();
        } else {
            action.setValue(baseLiked ? 1L : 0L);
            action.setStatus(Enums.EntityStatus.SYNCHRONIZED);
            action.save();
        }
    }

    public void SetIsLiked(boolean like) {
        // Like actions are keyed by uid, so a station without one gets a random UUID first.
        if(this.getUid() == null || this.getUid().isEmpty()) {
            this.setUid(UUID.randomUUID().toString());
        }

        SyncAction action = SyncAction.FindStationLikeActionByUid(this.getUid());

        if(like) {
            // likes must be non-null, because unboxing a null Long throws here.
            this.likes = this.likes + 1;
            this.save();

            if(action == null) {
                (new SyncAction(this.getUid(), Enums.EntityAction.STATION_LIKE, Enums.EntityStatus.NEW, 0L)).save();
            } else {
                // A SYNCHRONIZED or DELETE action becomes NEW with value 0, which also makes a
                // hidden like visible again; an action that is already NEW stays as it is.
                if(action.getStatus() != Enums.EntityStatus.NEW) {
                    action.setStatus(Enums.EntityStatus.NEW);
                    action.setValue(0L);
                    action.save();
                }
            }
        } else {
            // The count never goes below zero.
            if(this.likes > 0) {
                this.likes = this.likes - 1;
            }
            this.save();

            if(action == null) {
                (new SyncAction(this.getUid(), Enums.EntityAction.STATION_LIKE, Enums.EntityStatus.DELETE, 0L)).save();
            } else {
                // Liking and then unliking before sync creates a NEW row and then deletes it,
                // leaving no row. A synchronized like is instead kept and marked DELETE.
                if(action.getStatus() != Enums.EntityStatus.DELETE) {
                    if(action.getStatus() == Enums.EntityStatus.NEW) {
                        action.delete(); // never synchronized, so just drop it
                    } else {
                        action.setStatus(Enums.EntityStatus.DELETE);
                        action.setValue(0L);
                        action.save();
                    }
                }
            }
        }
    }

    public void SetIsLikedWithEvent(boolean like) {
        // Saves first so the station row exists before the like is recorded; afterwards two local
        // broadcasts tell station lists and the player to reload.
        if(this.getId() == null || this.getId() == 0) {
            this.save();
        }
        this.SetIsLiked(like);
        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("stations_data_source_changed"));
        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getCurrentlyPlayed() {
        // Never returns null, and neither does getImage.
        return this.currentlyPlayed != null ? this.currentlyPlayed : "";
    }

    public String getImage() {

        return this.image != null ? this.image : "";
    }

    public String getLastModified() {
        return lastModified;
    }

    public Long getLikes() {
        return likes;
    }

    public int getListeners() {
        return Listeners;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public Long getShoutcastId() {
        return shoutcastId;
    }

    public String getSources() {
        return sources;
    }

    public String getUid() {
        return uid;
    }

    public Long getViews() {
        return this.views;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setCurrentlyPlayed(String currentlyPlayed) {
        // A null value is stored as an empty string, and any other value has its surrounding
        // whitespace trimmed.
        if (currentlyPlayed == null)
            currentlyPlayed = "";

        this.currentlyPlayed = currentlyPlayed.trim();
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setLikes(Long likes) {
        this.likes = likes;
    }

    public void setListeners(int listeners) {
        Listeners = listeners;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setShoutcastId(Long shoutcastId) {
        this.shoutcastId = shoutcastId;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setViews(Long views) {
        this.views = views;
    }
}
