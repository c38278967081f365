/*
 * A locally stored catalogue playlist, kept through SugarRecord, that connects to the user's own
 * PlayList rows, category links and pending SyncAction records. The per-user state for likes and
 * views is never kept on this row: it lives in SyncAction rows. Each row's ACTION, STATUS and
 * VALUE columns decide what the static queries return and what a later sync sends. getPlayList
 * lazily finds or creates the backing PlayList, and songs, playback and deletion all go through
 * it. Changing a like broadcasts "change_playlists_counter_occured" so that screens can refresh
 * their counters.
 */
package com.belbefen.music.playrv2.Entities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.TimeUtils;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Common.Utils;
import com.belbefen.music.playrv2.R;
import com.belbefen.music.playrv2.Runnable.ShareRunnable;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.List;

public class SystemPlayList extends SugarRecord {

    /**
     * Shadows SugarRecord's id, so setId writes both copies to keep them in step.
     */
    private Long id;
    private String name;
    private String uid;
    private String lastModified;
    private String image;
    private String inlineImage;
    private Long totalDuration;
    private Long totalSongs;
    /**
     * Not a table column; it caches the PlayList that getPlayList resolves or creates.
     */
    @Ignore
    private PlayList playList;
    private int likesCounter;
    private long numberOfViews;

    public SystemPlayList(){
    }

    public SystemPlayList(String name, String uid, String lastModified, int likesCounter, long numberOfViews, String image, String inlineImage, Long totalDuration, Long totalSongs) {
        this.name = name;
        this.uid = uid;
        this.lastModified = lastModified;
        this.likesCounter = likesCounter;
        // Sets the view count through the setter, unlike the other fields.
        setNumberOfViews(numberOfViews);
        this.image = image;
        this.inlineImage = inlineImage;
        this.totalDuration = totalDuration;
        this.totalSongs = totalSongs;
    }

    @Override
    public Long getId() {
        // An unsaved row reports -1 rather than null, and that -1 is then stored in this field,
        // though not in SugarRecord's copy.
        if (id == null)
            id = -1l;
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
        super.setId(id);
    }

    public String getName() {
        // A null name is replaced by "" in the field itself, so the getter can change the object's
        // state.
        if (name == null)
            name = "";
        // Matching ignores case, so "Mtv" and "MTV" both come back as "MTV"; any other name goes
        // through Utils.CapitalizeString.
        if (name.toLowerCase().equals("mtv"))
            return "MTV";
        else if (name.toLowerCase().equals("itunes"))
            return "iTunes";
        return Utils.CapitalizeString(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLastModified() {
        // Removes every run of characters other than '-', '?' and digits. For example,
        // "2017-05-03T10:00:00Z" becomes "2017-05-03100000".
        return lastModified.replaceAll("[^-?0-9]+", "");
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Swaps the "large" size token for "t300x300" in the image URL. A null image gives null.
     */
    public String getBigImage() {
        return image != null ? image.replace("large", "t300x300") : null;
    }

    public Long getTotalDuration() {
        return totalDuration;
    }

    public String getTotalDurationString() {
        // The stored total is multiplied by 1000 before formatting, so it is read as seconds; 245
        // is formatted as 245000 ms.
        return TimeUtils.millisToNumbersStrung(getTotalDuration() * 1000);
    }

    public void setTotalDuration(Long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public Long getTotalSongs() {
        return totalSongs;
    }

    public void setTotalSongs(Long totalSongs) {
        this.totalSongs = totalSongs;
    }

    public PlayList getPlayList() {
        // Returns the cached instance, so the database is searched at most once per object while a
        // result is found.
        if (playList != null)
            return playList;
        playList = PlayList.findByUid(uid);
        // With no PlayList for this uid, a SYSTEM playlist in NEW status at position 1 is made
        // from this row's name and timestamp. It is saved at once, so it has a database id before
        // any song rows refer to it.
        if (playList == null) {
            playList = new PlayList();
            playList.setName(name);
            playList.setLastModified(lastModified);
            playList.setPosition(1);
            playList.setUid(uid);
            playList.setStatus(Enums.EntityStatus.NEW);
            playList.setType(Enums.PlaylistType.SYSTEM);
            playList.save();
        }
        return playList;
    }

    public void setPlayList(PlayList playList) {
        this.playList = playList;
    }

    public void DeleteAllSongs() {
        // This may create and save the backing PlayList as a side effect, even though the only
        // purpose here is to delete songs.
        PlayList playList = getPlayList();
        // Only a playlist whose id is 1 or more can own Song rows, so the delete runs only then,
        // and it removes every song with that PLAY_LIST_ID.
        if (playList != null && playList.getId() >= 1)
            Song.deleteAll(Song.class, String.format("PLAY_LIST_ID = %s", String.valueOf(playList.getId())));
    }

    public void StartPlayPlaylist(boolean openNewTab) {
        // Any exception from resolving or starting the playlist is printed and swallowed, so
        // callers never see a failure.
        try {
            getPlayList().StartPlayPlaylist(openNewTab);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Category GetCategory() {
        // The category is reached in two steps: this uid gives the CategoryPlaylist link, and the
        // link's category uid gives the Category.
        CategoryPlaylist categoryPlaylist = CategoryPlaylist.FindBySystemPlaylistUID(getUid());
        if (categoryPlaylist == null)
            return null;
        return Category.GetCategoryByUid(categoryPlaylist.getCategoryUid());
    }

    public Enums.DataResourceType GetCategoryType() {
        Category category = GetCategory();
        // A playlist with no category link is reported as SEARCH.
        if (category == null)
            return Enums.DataResourceType.SEARCH;
        return category.getType();
    }

    public static SystemPlayList GetMostLiked(String categoryUid) {
        // Joins through CATEGORY_PLAYLIST and keeps only the row with the highest LIKES_COUNTER in
        // that category; if the category has no playlists, the result is null.
        List<SystemPlayList> playlists = findWithQuery(SystemPlayList.class, "Select SYSTEM_PLAY_LIST.* from SYSTEM_PLAY_LIST inner join CATEGORY_PLAYLIST on SYSTEM_PLAY_LIST.UID = CATEGORY_PLAYLIST.PLAYLIST_UID  WHERE CATEGORY_PLAYLIST.CATEGORY_UID = ? order by SYSTEM_PLAY_LIST.LIKES_COUNTER desc LIMIT 1", String.valueOf(categoryUid));
        if (playlists.size() > 0)
            return playlists.get(0);
        return null;
    }

    public static SystemPlayList GetMostPopular(String categoryUid) {
        // Works the same way as GetMostLiked, but ranks by NUMBER_OF_VIEWS.
        List<SystemPlayList> playlists = findWithQuery(SystemPlayList.class, "Select SYSTEM_PLAY_LIST.* from SYSTEM_PLAY_LIST inner join CATEGORY_PLAYLIST on SYSTEM_PLAY_LIST.UID = CATEGORY_PLAYLIST.PLAYLIST_UID  WHERE CATEGORY_PLAYLIST.CATEGORY_UID = ? order by SYSTEM_PLAY_LIST.NUMBER_OF_VIEWS desc LIMIT 1", String.valueOf(categoryUid));
        if (playlists.size() > 0)
            return playlists.get(0);
        return null;
    }

    public static List<SystemPlayList> GetLikedPlaylists() {
        // A shown like is a LIKE action with VALUE 0 whose status is not DELETE. The newest action
        // comes first, since rows are ordered by SyncAction ID descending.
        return findWithQuery(SystemPlayList.class, "select SYSTEM_PLAY_LIST.* from SYSTEM_PLAY_LIST inner join SYNC_ACTION on SYSTEM_PLAY_LIST.UID = SYNC_ACTION.UID where SYNC_ACTION.ACTION = 'LIKE' and SYNC_ACTION.STATUS != 'DELETE' and SYNC_ACTION.VALUE = 0 order by SYNC_ACTION.ID desc");
    }

    public static List<SystemPlayList> GetRemovedLikedPlaylists() {
        // Uses the same join as GetLikedPlaylists but with VALUE 1, which selects the likes that
        // are hidden rather than shown.
        return findWithQuery(SystemPlayList.class, "select SYSTEM_PLAY_LIST.* from SYSTEM_PLAY_LIST inner join SYNC_ACTION on SYSTEM_PLAY_LIST.UID = SYNC_ACTION.UID where SYNC_ACTION.ACTION = 'LIKE' and SYNC_ACTION.STATUS != 'DELETE' and SYNC_ACTION.VALUE = 1 order by SYNC_ACTION.ID desc");
    }

    public static List<SystemPlayList> GetNotSyncedLikedPlaylists() {
        return playListsByActions(SyncAction.FindNewPlaylistsLikeActions());
    }

    public static List<SystemPlayList> GetNotSyncedHideLikesPlaylists() {
        return playListsByActions(SyncAction.FindAllPlaylistsHideLikeActions());
    }

    public static List<SystemPlayList> GetNotSyncedUnLikedPlaylists() {
        return playListsByActions(SyncAction.FindAllPlaylistsUnLikeActions());
    }

    /**
     * The three GetNotSynced lookups share this helper. It turns the uids of the actions into a
     * bound UID IN (...) query, with one placeholder per uid.
     */
    private static List<SystemPlayList> playListsByActions(List<SyncAction> actions) {
        ArrayList<String> uids = new ArrayList<>();
        for (SyncAction action : actions) {
            uids.add(String.valueOf(action.getUid()));
        }
        // With no actions, a new empty list is returned at once and no query is issued.
        if (uids.isEmpty())
            return new ArrayList<>();
        return SystemPlayList.find(SystemPlayList.class, String.format("UID in (%s)", placeholders(uids.size())), uids.toArray(new String[uids.size()]));
    }

    /**
     * Builds one "?" for each value and joins them with commas; a count of 3 gives the marks for
     * "UID in (?,?,?)".
     */
    private static String placeholders(int count) {
        ArrayList<String> marks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            marks.add("?");
        }
        return Utils.strJoin(marks, ",");
    }

    /**
     * The element of the list with this playlist's uid, or null.
     */
    public SystemPlayList FindOnList(List<SystemPlayList> systemPlayLists) {
        for (SystemPlayList systemPlayList : systemPlayLists) {
            // Compares uids, not object identity, and returns the first match.
            if (systemPlayList.getUid().equals(getUid())) {
                return systemPlayList;
            }
        }
        return null;
    }

    /**
     * Returns the stored rows whose uids appear in the given list, for example the entries of a
     * fetched list that already exist locally.
     */
    public static List<SystemPlayList> FindAllExistingPlaylists(List<SystemPlayList> systemPlayLists) {
        ArrayList<String> uids = new ArrayList<>();
        for (SystemPlayList systemPlayList : systemPlayLists) {
            uids.add(String.valueOf(systemPlayList.getUid()));
        }
        return SystemPlayList.find(SystemPlayList.class, String.format("UID in (%s)", placeholders(uids.size())), uids.toArray(new String[uids.size()]));
    }

    public static List<SyncAction> AllViewsActions() {
        // Selects the VIEWS actions with a positive VALUE, which are the view counts gathered by
        // IncreaseNumberOfViews that are still waiting to be sent.
        return SyncAction.find(SyncAction.class, "ACTION == 'VIEWS' and VALUE > 0");
    }

    public static SystemPlayList FindByUID(String uid) {
        // If several rows share a uid, the first one returned is used.
        List<SystemPlayList> list = SystemPlayList.find(SystemPlayList.class, "UID == ?", String.valueOf(uid));
        if (list == null || list.size() <= 0)
            return null;
        return list.get(0);
    }

    public static void DeletePlaylistUnlikedActionsOnSynchronization(List<SystemPlayList> systemPlayLists) {
        ArrayList<String> uids = new ArrayList<>();
        for (SystemPlayList systemPlayList : systemPlayLists) {
            uids.add(String.valueOf(systemPlayList.getUid()));
        }
        // Deletes every LIKE action, whatever its status, whose uid is not among the given
        // playlists. Only like records for those playlists survive.
        SyncAction.deleteAll(SyncAction.class, String.format("UID not in (%s) and ACTION = 'LIKE'", placeholders(uids.size())), uids.toArray(new String[uids.size()]));
    }

    /**
     * With no network this shows a toast and runs the callback with an empty link, and requests no
     * link.
     */
    public void generateShareLink(final Context context, final ShareRunnable runnable) {
        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            if (runnable != null) {
                runnable.link = "";
                runnable.run();
            }
            return;
        }
        String uid = getUid();
        String bigImage = getBigImage();
        // A missing or empty image is replaced by the placeholder image under the API root, so the
        // shared link always has a picture.
        if (bigImage == null || bigImage.isEmpty())
            bigImage = String.format("%simages/placeholder.png", UrlHelper.getApiRoot(DataHolder.getAppContext()));
        // The share payload carries only the playlist uid. The song and term metadata keys are
        // sent with empty values.
        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setTitle(String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(getName())))
                .setContentImageUrl(bigImage)
                .setContentIndexingMode(BranchUniversalObject.ContentIndexMode.PUBLIC)
                .addContentMetadata("song_uid", "")
                .addContentMetadata("playlist_uid", uid)
                .addContentMetadata("term", "");

        LinkProperties linkProperties = new LinkProperties()
                .setChannel("facebook")
                .setFeature("sharing");

        branchUniversalObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // When the link fails, only a toast is shown and the runnable is never run; this
                // differs from the offline branch, which does run it.
                if (error != null) {
                    Utils.ShowToastMessage(context, error.getMessage());
                } else {
                    if (runnable != null) {
                        // The last path segment of the short URL is added as a key parameter, so a
                        // URL ending in "/abc123" becomes that URL followed by "?key=abc123".
                        String[] parts = url.split("/");
                        if (parts.length > 0) {
                            runnable.link = url + "?key=" + parts[parts.length - 1];
                        } else {
                            runnable.link = "";
                        }
                        runnable.run();

                    }
                }
            }
        });
    }

    public int getLikesCounter() {
        return likesCounter;
    }

    public void setLikesCounter(int likesCounter) {
        this.likesCounter = likesCounter;
    }

    public Long getNumberOfViews() {
        return numberOfViews;
    }

    public void setNumberOfViews(long numberOfViews) {
        this.numberOfViews = numberOfViews;
    }

    public void IncreaseNumberOfViews() {
        // One VIEWS action per uid accumulates the pending count: the first view creates it with
        // value 1, and each later view adds 1.
        SyncAction action = SyncAction.FindViewsActionByUid(getUid());
        if (action == null) {
            action = new SyncAction(getUid(), Enums.EntityAction.VIEWS, Enums.EntityStatus.NEW, 1l);
        } else {
            action.setValue(action.getValue() + 1l);
        }
        // The action is saved before the local counter is changed, and the local counter is then
        // saved on this row too, so the number on screen rises without waiting for a sync.
        action.save();
        this.numberOfViews++;
        this.save();
    }

    public boolean isLiked() {
        // The liked state comes only from the SyncAction rows, not from any field of this row.
        return SyncAction.CheckIfPlaylistLiked(getUid());
    }

    public void setIsLiked(boolean isLiked) {
        SyncAction action = SyncAction.FindLikeActionByUid(getUid());
        if (isLiked) {
            if (action == null) {
                // The first like creates a NEW action with value 0.
                action = new SyncAction(getUid(), Enums.EntityAction.LIKE, Enums.EntityStatus.NEW, 0l);
                action.save();
            } else {
                // A like that is already pending returns early, so no broadcast is sent.
                if (action.getStatus() == Enums.EntityStatus.NEW)
                    return;
                // Any other existing state, such as DELETE or a SYNCHRONIZED hidden like with
                // value 1, becomes a pending shown like with value 0.
                action.setStatus(Enums.EntityStatus.NEW);
                action.setValue(0L);
                action.save();
            }
        } else {
            if (action == null) {
                // Unliking with no recorded action stores a DELETE so the unlike is still sent on
                // the next sync.
                action = new SyncAction(getUid(), Enums.EntityAction.LIKE, Enums.EntityStatus.DELETE, 0l);
                action.save();
            } else {
                // An unlike that is already pending returns early, without a broadcast.
                if (action.getStatus() == Enums.EntityStatus.DELETE)
                    return;
                // An unsent NEW like is dropped instead of being turned into DELETE, so liking and
                // unliking before a sync leaves no action at all.
                if (action.getStatus() == Enums.EntityStatus.NEW) {
                    action.delete();
                    LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));
                    return;
                }
                // A synchronized like is marked DELETE with value 0 so that the next sync sends
                // the unlike.
                action.setStatus(Enums.EntityStatus.DELETE);
                action.setValue(0L);
                action.save();
            }
        }
        // notify UI about changing likes count
        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));
    }

    /**
     * Stores a like the server reports as already synchronized, and sends no broadcast. The sync
     * passes false for a shown like (value 0, listed as liked) and true for one the server lists
     * as removed (value 1, a hidden like, as the Remove menu item makes).
     */
    public void setBaseLiked(boolean isLiked) {
        SyncAction action = SyncAction.FindLikeActionByUid(getUid());
        if (action == null) {
            action = new SyncAction(getUid(), Enums.EntityAction.LIKE, Enums.EntityStatus.SYNCHRONIZED, isLiked ? 1L : 0L);
            action.save();
        } else {
            // Any pending local NEW or DELETE status is overwritten, because the server's state
            // takes precedence here.
            action.setValue(isLiked ? 1L : 0L);
            action.setStatus(Enums.EntityStatus.SYNCHRONIZED);
            action.save();
        }
    }
}
