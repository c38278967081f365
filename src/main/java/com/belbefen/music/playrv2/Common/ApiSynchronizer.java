/*
 * Keeps the local music database and a remote API in step, with each sync job held in a Runnable
 * field that runs on its own short-lived Thread. ParseAppSettingsAndWait fetches settings,
 * category lists, radio genres and blocked terms and posts view counts, at most once per 30
 * minutes according to a stored run time that failing jobs clear. Download pulls the server's
 * playlists, songs and liked playlists and stations into local storage. Upload pushes local new,
 * changed and deleted playlists, then likes, then per-playlist song changes, in a fixed order.
 * Both public sync calls hold the shared lock while they wait on their worker threads, so on one
 * instance the two do not run at the same time.
 */
package com.belbefen.music.playrv2.Common;

import static com.belbefen.music.playrv2.Common.Enums.Verbs.DELETE;
import static com.belbefen.music.playrv2.Common.Enums.Verbs.GET;
import static com.belbefen.music.playrv2.Common.Enums.Verbs.POST;
import static com.belbefen.music.playrv2.Common.Enums.Verbs.PUT;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.Enums.DataResourceType;
import com.belbefen.music.playrv2.Common.Enums.EntityStatus;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SoundCloudKey;
import com.belbefen.music.playrv2.Entities.SyncAction;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.Network.NetworkResultWithCode;
import com.belbefen.music.playrv2.Network.RequestMaker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiSynchronizer {

    /**
     * Passed to every UrlHelper, RequestMaker and DataHolder call, and used for the local
     * broadcast and for entity deletes that take a context.
     */
    private Context mContext;
    /**
     * Monitor shared by Download and Upload so that one instance never runs both at once. It is
     * per instance, so two ApiSynchronizer objects do not exclude each other.
     */
    private Object lock = new Object();

    /**
     * Only stores the context; no network or database work happens until one of the public methods
     * is called.
     */
    public ApiSynchronizer(Context context) {
        mContext = context;
    }


    /**
     * Fetches the blocked-terms list with a GET and passes the raw response straight to DataHolder
     * for storage. A timeout is only logged, so the previously stored list stays as it was.
     */
    private Runnable synchronizeBlockedStringsView = new Runnable() {
        @Override
        public void run() {
            try {
                //  get server call result
                String resultJson = RequestMaker.makeServiceCall(UrlHelper.getBlockedTermsPath(mContext), GET, null, mContext);
                DataHolder.SetBlockedStringsArray(resultJson, mContext);
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts pending station view counts and removes the local view actions the server answered
     * for. With no pending actions no request is made at all.
     */
    private Runnable synchronizeStationsViews= new Runnable() {
        @Override
        public void run() {
            JSONArray views = new JSONArray();
            // Each action becomes one {Uid, Views} object, in list order, so the position of an
            // entry in the request matches its position in syncActions.
            List<SyncAction> syncActions = ShoutcastStation.AllViewsActions();
            if (syncActions.size() != 0) {
                for (SyncAction action : syncActions) {
                    JSONObject playList = new JSONObject();
                    try {
                        playList.put("Uid", action.getUid());
                        playList.put("Views", action.getValue());
                        views.put(playList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String resultJson = RequestMaker.makeServiceCall(UrlHelper.getApiStationsViewsPath(mContext), POST, views.toString(), mContext);
                    if (!resultJson.isEmpty()) {
                        JSONArray results = new JSONArray(resultJson);
                        // Replies are matched to requests by position, not by Uid. A reply array
                        // shorter than the request makes getJSONObject throw at the first missing
                        // index; the JSONException catch then ends the loop and the remaining
                        // actions stay stored for the next run.
                        for (int i = 0; i < views.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            if (result != null) {
                                if (i >= syncActions.size()) {
                                    break;
                                }
                                SyncAction action = syncActions.get(i);
                                // Deleting the action is what stops the same views from being
                                // posted again on the next run; an empty response deletes nothing.
                                action.delete();
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Same flow as the station views job, but for system playlist view actions and the playlists
     * views endpoint.
     */
    private Runnable synchronizePlaylistViews = new Runnable() {
        @Override
        public void run() {
            JSONArray views = new JSONArray();
            List<SyncAction> syncActions = SystemPlayList.AllViewsActions();
            if (syncActions.size() != 0) {
                for (SyncAction action : syncActions) {
                    JSONObject playList = new JSONObject();
                    try {
                        playList.put("Uid", action.getUid());
                        playList.put("Views", action.getValue());
                        views.put(playList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String resultJson = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsViewsPath(mContext), POST, views.toString(), mContext);
                    if (!resultJson.isEmpty()) {
                        JSONArray results = new JSONArray(resultJson);
                        for (int i = 0; i < views.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            if (result != null) {
                                if (i >= syncActions.size()) {
                                    break;
                                }
                                SyncAction action = syncActions.get(i);
                                action.delete();
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Posts playlist likes that are not yet synchronized, sending only each Uid. Replies are
     * matched by position as in the views jobs.
     */
    private Runnable synchronizePlaylistsNewLikesTask = new Runnable() {
        @Override
        public void run() {
            JSONArray likes = new JSONArray();
            List<SyncAction> syncActions = SyncAction.FindNewPlaylistsLikeActions();
            if (syncActions.size() != 0) {
                for (SyncAction action : syncActions) {
                    JSONObject playList = new JSONObject();
                    try {
                        playList.put("Uid", action.getUid());
                        likes.put(playList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String resultJson = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext), POST, likes.toString(), mContext);
                    if (!resultJson.isEmpty()) {
                        JSONArray results = new JSONArray(resultJson);
                        for (int i = 0; i < likes.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            if (result != null) {
                                if (i >= syncActions.size()) {
                                    break;
                                }
                                SyncAction action = syncActions.get(i);
                                // Marks by Uid rather than deleting the action, so the like stays
                                // on record locally with a synchronized state.
                                SyncAction.setPlaylistLikeSynchronized(action.getUid());
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Posts new station likes with the whole station record, because the payload is built from the
     * local ShoutcastStation row looked up by the action's Uid.
     */
    private Runnable synchronizeStationsNewLikesTask = new Runnable() {
        @Override
        public void run() {
            JSONArray likes = new JSONArray();
            List<SyncAction> syncActions = SyncAction.FindNewStationsLikeActions();
            if (syncActions.size() != 0) {
                for (SyncAction action : syncActions) {
                    ShoutcastStation station = ShoutcastStation.GetStationByUid(action.getUid());
                    JSONObject stationJson = new JSONObject();
                    try {
                        stationJson.put("Uid", station.getUid());
                        stationJson.put("Name", station.getName());
                        stationJson.put("MediaType", station.getMediaType());
                        stationJson.put("Image", station.getImage());
                        stationJson.put("ShoutcstId", station.getShoutcastId());
                        stationJson.put("BitRate", station.getBitRate());
                        stationJson.put("Listeners", station.getListeners());
                        // Likes is always sent as 1 here, whatever the station's stored like count
                        // is.
                        stationJson.put("Likes", 1);
                        stationJson.put("Views", station.getViews());
                        stationJson.put("Sources", station.getSources());
                        likes.put(stationJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String resultJson = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext), POST, likes.toString(), mContext);
                    if (!resultJson.isEmpty()) {
                        JSONArray results = new JSONArray(resultJson);
                        for (int i = 0; i < likes.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            if (result != null) {
                                if (i >= syncActions.size()) {
                                    break;
                                }
                                SyncAction action = syncActions.get(i);
                                SyncAction.setStationLikeSynchronized(action.getUid());
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Posts playlists created locally as {Uid, Name, Position} and stores what the server sends
     * back for each one.
     */
    private Runnable synchronizeNewPlayListsTask = new Runnable() {
        @Override
        public void run() {
            JSONArray newPlayLists = new JSONArray();
            List<PlayList> playLists = PlayList.getNewPlayLists();
            if (playLists.size() != 0) {
                for (PlayList playList : playLists) {
                    JSONObject playListJson = new JSONObject();
                    try {
                        playListJson.put("Uid", playList.getUid());
                        playListJson.put("Name", playList.getName());
                        playListJson.put("Position", playList.getPosition());
                        newPlayLists.put(playListJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String resultJson = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext), POST, newPlayLists.toString(), mContext);
                    if (!resultJson.isEmpty()) {
                        JSONArray results = new JSONArray(resultJson);
                        for (int i = 0; i < newPlayLists.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            if (result != null) {
                                if (i >= playLists.size()) {
                                    break;
                                }
                                PlayList playList = playLists.get(i);
                                // The Uid and LastModification from the reply replace the local
                                // values, and the status becomes SYNCHRONIZED. Upload runs this
                                // job first, so playlists get the Uid that later song sync
                                // requires.
                                playList.setUid(result.getString("Uid"));
                                playList.setLastModified(result.getString("LastModification"));
                                playList.setStatus(EntityStatus.SYNCHRONIZED);
                                playList.saveAfterSync();
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Same request body as the new-playlists job but sent with PUT for playlists changed locally;
     * the reply again refreshes Uid, LastModification and status.
     */
    private Runnable synchronizeUpdatePlayListsTask = new Runnable() {
        @Override
        public void run() {
            JSONArray updatePlayLists = new JSONArray();
            List<PlayList> playLists = PlayList.getUpdatedPlayLists();
            if (playLists.size() != 0) {
                for (PlayList playList : playLists) {
                    JSONObject playListJson = new JSONObject();
                    try {
                        playListJson.put("Uid", playList.getUid());
                        playListJson.put("Name", playList.getName());
                        playListJson.put("Position", playList.getPosition());
                        updatePlayLists.put(playListJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String resultJson = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext), PUT, updatePlayLists.toString(), mContext);
                    if (!resultJson.isEmpty()) {
                        JSONArray results = new JSONArray(resultJson);
                        for (int i = 0; i < updatePlayLists.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            if (result != null) {
                                if (i >= playLists.size()) {
                                    break;
                                }
                                PlayList playList = playLists.get(i);
                                playList.setUid(result.getString("Uid"));
                                playList.setLastModified(result.getString("LastModification"));
                                playList.setStatus(EntityStatus.SYNCHRONIZED);
                                playList.saveAfterSync();
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends the hidden playlist likes with PUT on the same likes path the new likes are posted to;
     * answered entries are marked synchronized by Uid.
     */
    private Runnable synchronizePlaylistsHideLikesTask = new Runnable() {
        @Override
        public void run() {
            JSONArray likes = new JSONArray();
            List<SyncAction> syncActions = SyncAction.FindAllPlaylistsHideLikeActions();
            if (syncActions.size() != 0) {
                for (SyncAction action : syncActions) {
                    JSONObject playList = new JSONObject();
                    try {
                        playList.put("Uid", action.getUid());
                        likes.put(playList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String resultJson = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext), PUT, likes.toString(), mContext);
                    if (!resultJson.isEmpty()) {
                        JSONArray results = new JSONArray(resultJson);
                        for (int i = 0; i < likes.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            if (result != null) {
                                if (i >= syncActions.size()) {
                                    break;
                                }
                                SyncAction action = syncActions.get(i);
                                SyncAction.setPlaylistLikeSynchronized(action.getUid());
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Station counterpart of the hidden playlist likes job: the full station record, with Likes
     * fixed at 1, is sent with PUT to the station likes path.
     */
    private Runnable synchronizeStationsHideLikesTask = new Runnable() {
        @Override
        public void run() {
            JSONArray likes = new JSONArray();
            List<SyncAction> syncActions = SyncAction.FindAllStationHideLikeActions();
            if (syncActions.size() != 0) {
                for (SyncAction action : syncActions) {
                    ShoutcastStation station = ShoutcastStation.GetStationByUid(action.getUid());
                    JSONObject stationJson = new JSONObject();
                    try {
                        stationJson.put("Uid", station.getUid());
                        stationJson.put("Name", station.getName());
                        stationJson.put("MediaType", station.getMediaType());
                        stationJson.put("Image", station.getImage());
                        stationJson.put("ShoutcstId", station.getShoutcastId());
                        stationJson.put("BitRate", station.getBitRate());
                        stationJson.put("Listeners", station.getListeners());
                        stationJson.put("Likes", 1);
                        stationJson.put("Views", station.getViews());
                        stationJson.put("Sources", station.getSources());
                        likes.put(stationJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String resultJson = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext), PUT, likes.toString(), mContext);
                    if (!resultJson.isEmpty()) {
                        JSONArray results = new JSONArray(resultJson);
                        for (int i = 0; i < likes.length(); i++) {
                            JSONObject result = results.getJSONObject(i);
                            if (result != null) {
                                if (i >= syncActions.size()) {
                                    break;
                                }
                                SyncAction action = syncActions.get(i);
                                SyncAction.setStationLikeSynchronized(action.getUid());
                            }
                        }
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends one DELETE per station unlike action. Each request is separate, so a timeout or bad
     * reply on one action does not stop the others.
     */
    private Runnable synchronizeStationsDeleteLikesTask = new Runnable() {
        @Override
        public void run() {
            List<SyncAction> syncActions = SyncAction.FindAllStationUnLikeActions();
            if (syncActions.size() != 0) {
                for (SyncAction action : syncActions) {
                    try {
                        ShoutcastStation station = ShoutcastStation.GetStationByUid(action.getUid());
                        // The URL ends with the station's Shoutcast id, while the action is later
                        // marked synchronized by its Uid.
                        String resultJson = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext) + station.getShoutcastId(), DELETE, "", mContext);
                        if (!resultJson.isEmpty()) {
                            // The parsed object is not read; building it means a reply that is not
                            // a JSON object throws and skips the marking, leaving the action for
                            // the next run.
                            JSONObject result = new JSONObject(resultJson);
                            SyncAction.setStationLikeSynchronized(action.getUid());
                        }
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * One DELETE per playlist unlike action, addressed by the action's Uid; as with stations, only
     * a non-empty reply that parses as a JSON object marks it synchronized.
     */
    private Runnable synchronizePlaylistsDeleteLikesTask = new Runnable() {
        @Override
        public void run() {
            List<SyncAction> syncActions = SyncAction.FindAllPlaylistsUnLikeActions();
            if (syncActions.size() != 0) {
                for (SyncAction action : syncActions) {
                    try {
                        String resultJson = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext) + action.getUid(), DELETE, "", mContext);
                        if (!resultJson.isEmpty()) {
                            JSONObject result = new JSONObject(resultJson);
                            SyncAction.setPlaylistLikeSynchronized(action.getUid());
                        }
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Removes server copies of playlists deleted locally, one DELETE per playlist, and only then
     * removes the local row. A failed or empty reply keeps the local playlist so the delete is
     * retried.
     */
    private Runnable synchronizeDeletePlayListsTask = new Runnable() {
        @Override
        public void run() {
            List<PlayList> playLists = PlayList.getDeletedPlayLists();
            if (playLists.size() != 0) {
                for (PlayList playList : playLists) {
                    try {
                        String resultJson = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext) + playList.getUid(), DELETE, "", mContext);
                        if (!resultJson.isEmpty()) {
                            JSONObject result = new JSONObject(resultJson);
                            playList.baseDelete(mContext);
                        }
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Pulls the server state into the local database: playlists and their songs first, then local
     * playlists the server no longer has are removed, then liked and removed playlists, then liked
     * and removed stations. A timeout or JSON error at any point ends the whole run at the catch
     * below.
     */
    private Runnable synchronizeChanges = new Runnable() {
        @Override
        public void run() {
            // The same verb is reused for every request in this job, so every call here is a GET.
            Enums.Verbs verb = GET;
            try {
                //  get server call result
                String resultJson = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext), verb, "", mContext);
                if (!resultJson.isEmpty()) {
                    JSONArray remotePlayListsArray;
                    try {
                        // An unparseable playlist list (an error page, a cut body) ends the run,
                        // so the deletion pass below never takes it for an empty list and the
                        // restore flag stays set.
                        remotePlayListsArray = new JSONArray(resultJson);
                    } catch (JSONException je) {
                        je.printStackTrace();
                        return;
                    }
                    //  Check if we need to update any playlists
                    for (int i = 0; i < remotePlayListsArray.length(); i += 1) {

                        // Each entry of the list is a summary with a Uid and LastModification;
                        // songs only come from the per-playlist request made below.
                        JSONObject tempPlayListObject = remotePlayListsArray.getJSONObject(i);
                        String playListId = tempPlayListObject.getString("Uid");
                        String lastModification = tempPlayListObject.getString("LastModification");
                        // Keeps only digits, hyphens and question marks, so a value such as
                        // "x:12-34." becomes "12-34". The exact equals check below compares this
                        // stripped form with the stored value.
                        lastModification = lastModification.replaceAll("[^-?0-9]+", "");
                        // A known Uid leads to a detail fetch only when its modification value
                        // differs; an unknown Uid is always fetched and stored as a new playlist.
                        PlayList existingPlayList = PlayList.findByUid(playListId);

                        //  if the playlist exists
                        if (existingPlayList != null) {
                            //  check if the last modification is not the current one
                            if (existingPlayList == null || !existingPlayList.getLastModified().equals(lastModification)) {
                                //  get the updated entity
                                String resultPlayListJson = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext) + playListId + "?basic=" + Boolean.toString(false), verb, "", mContext);
                                //  if the playlist request returns data
                                if (!resultPlayListJson.isEmpty()) {
                                    // A detail body that the parser rejects ends the whole run
                                    // here, so the deletion pass, the restore flag and the likes
                                    // sync are not reached this time.
                                    PlayList remotePlayList = ApiParser.ParsePlayList(new JSONObject(resultPlayListJson));
                                    if (remotePlayList == null)
                                        return;
                                    remotePlayList.setStatus(EntityStatus.SYNCHRONIZED);
                                    // A new playlist is saved first and then read back by Uid,
                                    // because the songs need the local row id as their playlist
                                    // id.
                                    if (existingPlayList == null) {
                                        remotePlayList.saveAfterSync();
                                        existingPlayList = PlayList.findByUid(playListId);
                                        JSONObject playListO = new JSONObject(resultPlayListJson);
                                        List<Song> remoteSongs = ApiParser.ParseSongs(playListO.getJSONArray("PlaylistSongsList"));
                                        for (Song song : remoteSongs) {
                                            song.setPlayListId(existingPlayList.getId());
                                            song.setStatus(EntityStatus.SYNCHRONIZED);
                                            song.baseSave();
                                        }
                                    } else {
                                        // Reusing the local id makes saveAfterSync overwrite the
                                        // existing row instead of inserting a second playlist with
                                        // the same Uid.
                                        remotePlayList.setId(existingPlayList.getId());
                                        remotePlayList.saveAfterSync();
                                        JSONObject playListO = new JSONObject(resultPlayListJson);
                                        JSONArray songs = playListO.getJSONArray("PlaylistSongsList");
                                        //  parse new songs
                                        List<Song> remoteSongs = ApiParser.ParseSongs(songs);
                                        // Read back after the save so the songs below are attached
                                        // to the row as it now stands.
                                        PlayList currentPlayList = PlayList.findByUid(playListId);
                                        for (Song song : remoteSongs) {
                                            Song existingSong = Song.findByUid(song.getUid());
                                            // Songs are written only when they are unknown locally
                                            // or their LastModified differs; unchanged songs are
                                            // left untouched. An existing song keeps its local id
                                            // so the save updates it.
                                            if (existingSong == null || (existingSong != null && !existingSong.getLastModified().equals(song.getLastModified()))) {
                                                if (existingSong != null)
                                                    song.setId(existingSong.getId());
                                                song.setStatus(EntityStatus.SYNCHRONIZED);
                                                song.setPlayListId(currentPlayList.getId());
                                                song.baseSave();
                                            }
                                        }
                                        // After the merge, any local song of this playlist with a
                                        // Uid the server list lacks is deleted. For example, local
                                        // Uids {a, b} against server {a} deletes b.
                                        if (currentPlayList != null) {
                                            List<Song> currentPlayListSongs = currentPlayList.getSongs();
                                            List<String> serverSongIds = new ArrayList<String>();
                                            for (Song remoteSong : remoteSongs)
                                                serverSongIds.add(remoteSong.getUid());
                                            for (Song existingSong : currentPlayListSongs) {
                                                // Songs with an empty Uid have not been uploaded
                                                // yet, so they are kept even though the server
                                                // cannot list them.
                                                if (!existingSong.getUid().isEmpty())
                                                    if (!serverSongIds.contains(existingSong.getUid())) {
                                                        existingSong.baseDelete(mContext);
                                                    }
                                            }
                                        }
                                    }
                                } else {
                                    //  an empty response stops the playlist updates
                                    break;
                                }
                            }
                        } else {
                            //  get the updated entity
                            String resultPlayListJson = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext) + playListId + "?basic=" + Boolean.toString(false), verb, "", mContext);
                            //  if the playlist request returns data
                            if (!resultPlayListJson.isEmpty()) {
                                // Path for a Uid that is not found locally; it follows the same
                                // parse, save and song-merge steps as the changed-playlist branch
                                // above.
                                PlayList remotePlayList = ApiParser.ParsePlayList(new JSONObject(resultPlayListJson));
                                if (remotePlayList == null)
                                    return;
                                remotePlayList.setStatus(EntityStatus.SYNCHRONIZED);
                                // In this branch the lookup has already returned null, so the
                                // new-playlist save with its songs is the one that runs.
                                if (existingPlayList == null) {
                                    remotePlayList.saveAfterSync();
                                    existingPlayList = PlayList.findByUid(playListId);
                                    JSONObject playListO = new JSONObject(resultPlayListJson);
                                    List<Song> remoteSongs = ApiParser.ParseSongs(playListO.getJSONArray("PlaylistSongsList"));
                                    for (Song song : remoteSongs) {
                                        song.setPlayListId(existingPlayList.getId());
                                        song.setStatus(EntityStatus.SYNCHRONIZED);
                                        song.baseSave();
                                    }
                                } else {
                                    remotePlayList.setId(existingPlayList.getId());
                                    remotePlayList.saveAfterSync();
                                    JSONObject playListO = new JSONObject(resultPlayListJson);
                                    JSONArray songs = playListO.getJSONArray("PlaylistSongsList");
                                    //  parse new songs
                                    List<Song> remoteSongs = ApiParser.ParseSongs(songs);
                                    PlayList currentPlayList = PlayList.findByUid(playListId);
                                    for (Song song : remoteSongs) {
                                        Song existingSong = Song.findByUid(song.getUid());
                                        if (existingSong == null || (existingSong != null && !existingSong.getLastModified().equals(song.getLastModified()))) {
                                            if (existingSong != null)
                                                song.setId(existingSong.getId());
                                            song.setStatus(EntityStatus.SYNCHRONIZED);
                                            song.setPlayListId(currentPlayList.getId());
                                            song.baseSave();
                                        }
                                    }
                                    if (currentPlayList != null) {
                                        List<Song> currentPlayListSongs = currentPlayList.getSongs();
                                        List<String> serverSongIds = new ArrayList<String>();
                                        for (Song remoteSong : remoteSongs)
                                            serverSongIds.add(remoteSong.getUid());
                                        for (Song existingSong : currentPlayListSongs) {
                                            if (!existingSong.getUid().isEmpty())
                                                if (!serverSongIds.contains(existingSong.getUid())) {
                                                    existingSong.baseDelete(mContext);
                                                }
                                        }
                                    }
                                }
                            } else {
                                //  an empty response stops the playlist updates
                                break;
                            }
                        }
                    }
                    //  delete local playlists that are no longer on the server
                    List<String> allExistingLocalUids = new ArrayList<String>();
                    // Collects every local user playlist that has a Uid; playlists never uploaded
                    // have an empty Uid and are left out, so this pass never removes them.
                    for (PlayList p : PlayList.GetAllUserPlaylistsByPositionDesc()) {
                        if (!p.getUid().isEmpty())
                            allExistingLocalUids.add(p.getUid());
                    }
                    // Subtracting the server Uids leaves only local playlists missing on the
                    // server. For example, local {A, B} and server {A, C} leaves {B}.
                    for (int i = 0; i < remotePlayListsArray.length(); i += 1) {
                        JSONObject tempPlayListObject = remotePlayListsArray.getJSONObject(i);
                        String playListId = tempPlayListObject.getString("Uid");
                        if (allExistingLocalUids.contains(playListId))
                            allExistingLocalUids.remove(playListId);
                    }
                    // Each leftover playlist's songs are removed with superDelete before the
                    // playlist row itself is deleted.
                    for (String id : allExistingLocalUids) {
                        PlayList pl = PlayList.findByUid(id);
                        if (pl != null) {
                            List<Song> plSongs = pl.getSongs();
                            if (plSongs != null && plSongs.size() > 0) {
                                for (Song s : plSongs)
                                    s.superDelete();
                            }
                        }
                        pl.baseDelete(mContext);
                    }
                    // Reached only after the playlist list parsed and every playlist was handled
                    // or a detail request came back empty, so the restore flag is cleared only
                    // then.
                    DataHolder.SetIsRestoreDataNeeded(mContext, false);
                    // Position renumbering runs on its own thread that is not joined, so it can
                    // still be running while the likes calls below proceed and after Download has
                    // returned.
                    Thread repair = new Thread(repairPositions);
                    repair.start();
                    //  get server call result
                    String resultLiked = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext), verb, "", mContext);
                    // Liked playlists from the server: a known system playlist gets its flag
                    // changed; an unknown one is saved, together with its playlist, before the
                    // flag is set.
                    if (!resultLiked.isEmpty()) {
                        List<SystemPlayList> currentLikeList = ApiParser.ParseSystemPlaylists(new JSONArray(resultLiked));
                        for (SystemPlayList tempL : currentLikeList) {
                            SystemPlayList existingList = SystemPlayList.FindByUID(tempL.getUid());
                            if (existingList != null) {
                                // The current likes list sets the base-liked flag to false and the
                                // removed list below sets it to true, as the code stands.
                                existingList.setBaseLiked(false);
                            } else {
                                tempL.save();
                                tempL.getPlayList().save();
                                tempL.setBaseLiked(false);
                            }
                        }
                        // The removed list is fetched from the likes path with "removed" appended;
                        // it is requested only when the current likes reply was not empty.
                        String resultRemoved = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext) + "removed", verb, "", mContext);
                        if (!resultRemoved.isEmpty()) {
                            List<SystemPlayList> allLocalUnlikedPlaylists = ApiParser.ParseSystemPlaylists(new JSONArray(resultRemoved));
                            for (SystemPlayList tempR : allLocalUnlikedPlaylists) {
                                SystemPlayList existingList = SystemPlayList.FindByUID(tempR.getUid());
                                if (existingList != null) {
                                    existingList.setBaseLiked(true);
                                } else {
                                    tempR.save();
                                    tempR.getPlayList().save();
                                    tempR.setBaseLiked(true);
                                }
                            }
                            List<SystemPlayList> allRemoteLists = new ArrayList<SystemPlayList>();
                            allRemoteLists.addAll(currentLikeList);
                            allRemoteLists.addAll(allLocalUnlikedPlaylists);
                            // Both lists together are handed over so that pending unlike actions
                            // can be cleared for the playlists the server reported.
                            SystemPlayList.DeletePlaylistUnlikedActionsOnSynchronization(allRemoteLists);


                            //  sync stations
                            String resultStationsLiked = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext), verb, "", mContext);
                            // Station likes are nested inside the playlist removed-likes branch,
                            // so they are synced only when both playlist like replies were
                            // non-empty.
                            if (!resultStationsLiked.isEmpty()) {
                                List<ShoutcastStation> currentStationLikeList = ApiParser.ParseStations(new JSONArray(resultStationsLiked));

                                for (ShoutcastStation tempSL : currentStationLikeList) {
                                    ShoutcastStation existingStation = ShoutcastStation.GetStationByUid(tempSL.getUid());
                                    if (existingStation != null) {
                                        existingStation.SetBaseLiked(false);
                                    } else {
                                        tempSL.save();
                                        tempSL.SetBaseLiked(false);
                                    }
                                }

                                String resultStationsRemoved = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext) + "removed", verb, "", mContext);
                                if (!resultStationsRemoved.isEmpty()) {
                                    List<ShoutcastStation> allLocalUnlikedStations = ApiParser.ParseStations(new JSONArray(resultStationsRemoved));
                                    for (ShoutcastStation tempSR : allLocalUnlikedStations) {
                                        ShoutcastStation existingStation = ShoutcastStation.GetStationByUid(tempSR.getUid());
                                        if (existingStation != null) {
                                            existingStation.SetBaseLiked(true);
                                        } else {
                                            tempSR.save();
                                            tempSR.SetBaseLiked(true);
                                        }
                                    }
                                    List<ShoutcastStation> allRemoteStations = new ArrayList<ShoutcastStation>();
                                    allRemoteStations.addAll(currentStationLikeList);
                                    allRemoteStations.addAll(allLocalUnlikedStations);
                                    // The combined liked and removed stations are passed on, as
                                    // with playlists, for clearing pending unlike actions.
                                    ShoutcastStation.DeleteStationUnlikedActionsOnSynchronization(allRemoteStations);
                                }
                            }

                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches platform settings for this app version and device type, then starts the SoundCloud
     * key download on a thread that is not joined.
     */
    private Runnable parseSettingsJson = new Runnable() {
        @Override
        public void run() {
            try {
                //  get server call result
                String result = RequestMaker.makeServiceCall(UrlHelper.getApiPlatformsPath(mContext) + "?version=" + DataHolder.getVersionName(mContext) + "&deviceType=AndroidDevice", GET, null, mContext);
                // ParsePlatforms reports success as a boolean; a false result clears the last run
                // time just as a timeout or JSON error does.
                boolean success = Utils.ParsePlatforms(result, DataHolder.getAppContext());
                if (!success)
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                // Keys are refreshed after a good settings parse, and also after a failed one when
                // no key is stored yet. For example, failure with 0 stored keys still starts the
                // download.
                if (success || SoundCloudKey.GetTotal() == 0) {
                    Thread parseSoundCloudKeys = new Thread(parseSoundCloudIds);
                    parseSoundCloudKeys.start();
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
                DataHolder.ClearLastSynchronizerRunTime(mContext);
            } catch (JSONException e) {
                e.printStackTrace();
                DataHolder.ClearLastSynchronizerRunTime(mContext);
            }
        }
    };

    /**
     * Replaces the stored SoundCloud keys with the server list, but only on HTTP 200.
     */
    private Runnable parseSoundCloudIds = new Runnable() {
        @Override
        public void run() {
            try {
                //  get server call result
                NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(UrlHelper.getApiSoundCloudAllKeysPath(mContext), GET, null, mContext);
                if (result.getCode() == 200) {
                    List<SoundCloudKey> values = ApiParser.ParseSoundCloudKeys(result.getMessage(), mContext);
                    // An empty parsed list keeps the old keys; otherwise every stored key is
                    // removed before the new ones are saved in one batch.
                    if (values.size() > 0) {
                        if (SoundCloudKey.GetTotal() > 0)
                            SoundCloudKey.deleteAll(SoundCloudKey.class);
                        SoundCloudKey.saveInTx(values);
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches mood categories. Any status other than 200 and any exception clear the last run time
     * so the 30-minute check does not hold back a retry.
     */
    private Runnable parseMoodsV2 = new Runnable() {
        @Override
        public void run() {
            //  get server call result
            try {
                NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(UrlHelper.getApiV2MoodsPath(mContext), GET, null, mContext);
                if (result.getCode() != 200) {
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                } else {
                    // parseCategoriesResult may throw JSONException; the broad Exception catch
                    // below handles it.
                    parseCategoriesResult(result.getMessage(), DataResourceType.MOOD);
                }
            } catch (TimeoutException e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            } catch (Exception e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            }
        }
    };

    /**
     * Same flow as the moods job, but for trending categories, which also start song loading for
     * newly added playlists inside parseCategoriesResult.
     */
    private Runnable parseTrendingV2 = new Runnable() {
        @Override
        public void run() {
            //  get server call result
            try {
                NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(UrlHelper.getApiV2TrendingPath(mContext), GET, null, mContext);
                if (result.getCode() != 200) {
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                } else {
                    parseCategoriesResult(result.getMessage(), DataResourceType.TRENDING);
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
                DataHolder.ClearLastSynchronizerRunTime(mContext);
            } catch (Exception e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches radio genres and merges them into local storage; non-200 status or any exception
     * clears the last run time.
     */
    private Runnable parseRadioGenres = new Runnable() {
        @Override
        public void run() {
            //  get server call result
            try {
                NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(UrlHelper.getShoutcastGenresPath(mContext), GET, null, mContext);
                if (result.getCode() != 200) {
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                } else {
                    List<ShoutCastGenre> parseResult = ApiParser.ParseShoutacastGenres(new JSONArray(result.getMessage()), "");
                    List<ShoutCastGenre> updateGenres = new ArrayList<ShoutCastGenre>();
                    for (ShoutCastGenre shoutCastGenre : parseResult) {
                        ShoutCastGenre existingGenre = ShoutCastGenre.GetGenreByUid(shoutCastGenre.getUid());
                        // Unknown genres are collected and saved in one batch at the end; known
                        // genres are touched only when LastModified differs, and unchanged ones
                        // are skipped.
                        if (existingGenre == null)
                            updateGenres.add(shoutCastGenre);
                        else if (!shoutCastGenre.getLastModified().equals(existingGenre.getLastModified())) {
                            // A changed genre loses its station connections before its fields are
                            // copied over, then is saved row by row rather than in the batch.
                            existingGenre.DeleteAllGenreStationConnections();
                            existingGenre.setName(shoutCastGenre.getName());
                            existingGenre.setShoutcastParentUid(shoutCastGenre.getShoutcastParentUid());
                            existingGenre.setShoutcastGenreId(shoutCastGenre.getShoutcastGenreId());
                            existingGenre.setViews(shoutCastGenre.getViews());
                            existingGenre.setTotalLikes(shoutCastGenre.getTotalLikes());
                            existingGenre.setTotalStations(shoutCastGenre.getTotalStations());
                            existingGenre.save();
                        }
                    }
                    // The batch save is skipped for an empty list.
                    if (updateGenres.size() > 0)
                        ShoutCastGenre.saveInTx(updateGenres);
                }
            } catch (TimeoutException e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            } catch (Exception e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            }
        }
    };

    /**
     * Same flow as the moods job, but for genre categories.
     */
    private Runnable parseGenresV2 = new Runnable() {
        @Override
        public void run() {
            //  get server call result
            try {
                NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(UrlHelper.getApiV2GenresPath(mContext), GET, null, mContext);
                if (result.getCode() != 200) {
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                } else {
                    parseCategoriesResult(result.getMessage(), DataResourceType.GENRE);
                }
            } catch (TimeoutException e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            } catch (Exception e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            }
        }
    };

    /**
     * Renumbers playlists and their songs to consecutive positions starting at 1, keeping their
     * current ascending order. For example, stored positions 3, 7, 9 become 1, 2, 3.
     */
    private Runnable repairPositions = new Runnable() {
        @Override
        public void run() {
            try {
                List<PlayList> playLists = PlayList.GetAllByPositionAsc();
                // Every playlist is saved with its new position, even when it already matches.
                for (int i = 1; i <= playLists.size(); i++) {
                    PlayList playList = playLists.get(i - 1);
                    playList.setPosition(i);
                    playList.saveAfterSync();
                    List<Song> songs = playList.getSongs(true);
                    for (int j = 1; j <= songs.size(); j++) {
                        Song song = songs.get(j - 1);
                        // Songs are saved only when their position changes, which limits writes
                        // for a playlist that is already in order. Any exception is only logged
                        // and stops the remaining renumbering.
                        if (song.getPosition() != j) {
                            song.setPosition(j);
                            song.superSave();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends a local broadcast with the action "close_splash_event", which reaches only receivers
     * registered with LocalBroadcastManager in this process.
     */
    private void callCloseSplashEvent() {
        Intent intent = new Intent("close_splash_event");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Parses a category array for the given source type and merges it into storage: unknown
     * categories are batch-saved, changed ones updated in place, unchanged ones skipped. Parse
     * errors propagate to the caller as JSONException.
     */
    private void parseCategoriesResult(String result, DataResourceType sourceType) throws JSONException {
        JSONArray dataJson = new JSONArray(result);
        List<Category> updateCategories = new ArrayList<Category>();
        for (int i = 0; i < dataJson.length(); i++) {
            Category category = ApiParser.ParseCategory(dataJson.getJSONObject(i), mContext, sourceType);
            Category existingCategory = Category.GetCategoryByUid(category.getUid());
            // A category counts as changed when LastModification differs; the comparison is an
            // exact string equals.
            if (existingCategory == null)
                updateCategories.add(category);
            else if (!existingCategory.getLastModification().equals(category.getLastModification())) {
                // The category's stored playlists data is removed before the new fields are
                // copied, so a changed category is rebuilt rather than merged.
                existingCategory.DeleteCategoryPlaylistsData();
                existingCategory.setLastModification(category.getLastModification());
                existingCategory.setPath(category.getPath());
                existingCategory.setTotal(category.getTotal());
                existingCategory.setType(category.getType());
                existingCategory.setImage(category.getImage());
                existingCategory.setName(category.getName());
                existingCategory.save();
            }
        }
        // Song loading is started only for newly inserted trending categories; categories that
        // were updated in place do not trigger it.
        if (updateCategories.size() > 0) {
            Category.saveInTx(updateCategories);
            for (Category category : updateCategories) {
                if (sourceType == DataResourceType.TRENDING) {
                    List<SystemPlayList> playLists = category.getAllPlaylists(mContext);
                    for (SystemPlayList playList : playLists) {
                        PlayList pl = playList.getPlayList();
                        pl.LoadSongsAsync();
                    }
                }
            }
        }
    }

    /**
     * Runs the periodic fetch jobs only when at least 1800 seconds have passed since the stored
     * run time. For example, last run 10:00:00 and now 10:29:59 gives 1799 and does nothing.
     */
    public void ParseAppSettingsAndWait() throws InterruptedException {
        // Integer division truncates to whole seconds, so 1799.9 seconds counts as 1799.
        long diffInSec = (new Date().getTime() - DataHolder.GetLastSynchronizerRunTime(mContext).getTime()) / 1000;
        if (diffInSec >= 1800) {
            // The run time is written before the jobs start; the jobs call
            // ClearLastSynchronizerRunTime when a fetch fails, so any one failure can undo this
            // write.
            DataHolder.UpdateLastSynchronizerRunTime(mContext);
            Thread settingsThread = new Thread(parseSettingsJson);
            settingsThread.start();
            Thread trendingthread = new Thread(parseTrendingV2);
            trendingthread.start();
            Thread moodsThread = new Thread(parseMoodsV2);
            moodsThread.start();
            Thread genresThread = new Thread(parseGenresV2);
            genresThread.start();
            Thread playlistViews = new Thread(synchronizePlaylistViews);
            playlistViews.start();
            Thread stationViews = new Thread(synchronizeStationsViews);
            stationViews.start();
            Thread blockedStringsView = new Thread(synchronizeBlockedStringsView);
            blockedStringsView.start();
            Thread radioGenresThread = new Thread(parseRadioGenres);
            radioGenresThread.start();
            // Only the radio genre, category and settings threads are joined. The view-count and
            // blocked-terms threads, and the key download started by the settings job, may still
            // be running when this method returns.
            radioGenresThread.join();
            genresThread.join();
            moodsThread.join();
            trendingthread.join();
            settingsThread.join();
        }
    }

    /**
     * Pulls server changes when the network is available; without a network nothing runs and no
     * splash event is sent.
     */
    public void Download() {
        if (Utils.IsNetworkAvailable()) {
            // The sync runs on a separate thread, but join makes this call wait for it while
            // holding the lock, so Upload on the same instance is blocked until it ends.
            synchronized (lock) {
                Thread synchronizeThread = new Thread(synchronizeChanges);
                try {
                    synchronizeThread.start();
                    synchronizeThread.join();
                }catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Sent after the sync thread ends or the wait is interrupted, so listeners are
                    // told even when the sync failed.
                    callCloseSplashEvent();
                }
            }
        }
    }

    /**
     * Pushes local changes in a fixed order, starting each job only after the previous one has
     * finished. Unlike Download, it takes the lock before checking the network.
     */
    public void Upload() {
        synchronized (lock) {
            if (Utils.IsNetworkAvailable()) {
                try {
                    // New playlists go first so they receive server Uids; updates, deletes, likes,
                    // unlikes and hidden likes follow. An interrupt jumps to the catch and skips
                    // the remaining jobs in this chain, but the song pass below still runs.
                    Thread synchronizeNewThread = new Thread(synchronizeNewPlayListsTask);
                    synchronizeNewThread.start();
                    synchronizeNewThread.join();
                    Thread synchronizeChangeThread = new Thread(synchronizeUpdatePlayListsTask);
                    synchronizeChangeThread.start();
                    synchronizeChangeThread.join();
                    Thread synchronizeDeleteThread = new Thread(synchronizeDeletePlayListsTask);
                    synchronizeDeleteThread.start();
                    synchronizeDeleteThread.join();
                    Thread synchronizeLikesThread = new Thread(synchronizePlaylistsNewLikesTask);
                    synchronizeLikesThread.start();
                    synchronizeLikesThread.join();
                    Thread synchronizeStationsLikesThread = new Thread(synchronizeStationsNewLikesTask);
                    synchronizeStationsLikesThread.start();
                    synchronizeStationsLikesThread.join();
                    Thread synchronizeDeleteLikesThread = new Thread(synchronizePlaylistsDeleteLikesTask);
                    synchronizeDeleteLikesThread.start();
                    synchronizeDeleteLikesThread.join();
                    Thread synchronizeStationsDeleteLikesThread = new Thread(synchronizeStationsDeleteLikesTask);
                    synchronizeStationsDeleteLikesThread.start();
                    synchronizeStationsDeleteLikesThread.join();
                    Thread synchronizeHideLikesThread = new Thread(synchronizePlaylistsHideLikesTask);
                    synchronizeHideLikesThread.start();
                    synchronizeHideLikesThread.join();
                    Thread synchronizeStationsHideLikesThread = new Thread(synchronizeStationsHideLikesTask);
                    synchronizeStationsHideLikesThread.start();
                    synchronizeStationsHideLikesThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Song changes are pushed per playlist after the playlist jobs, so playlists
                // created in this run already carry the Uid the check below requires.
                List<PlayList> allPlayLists = PlayList.getAllUserPlaylists();
                for (PlayList playList : allPlayLists) {
                    // Skips playlists marked DELETE, playlists with no unsynced songs and
                    // playlists still without a Uid.
                    if (playList.getStatus() != EntityStatus.DELETE && playList.getNotSyncedSongs().size() > 0 && !playList.getUid().isEmpty()) {
                        try {
                            // For each eligible playlist the new, delete and update song tasks run
                            // one at a time in that order; an interrupt skips the rest for that
                            // playlist only.
                            Thread synchronizeNewSongsThread = new Thread(playList.SynchronizeNewSongTask);
                            synchronizeNewSongsThread.start();
                            synchronizeNewSongsThread.join();
                            Thread synchronizeDeleteSongsThread = new Thread(playList.SynchronizeDeleteSongTask);
                            synchronizeDeleteSongsThread.start();
                            synchronizeDeleteSongsThread.join();
                            Thread synchronizeUpdateSongsThread = new Thread(playList.SynchronizeUpdateSongTask);
                            synchronizeUpdateSongsThread.start();
                            synchronizeUpdateSongsThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
