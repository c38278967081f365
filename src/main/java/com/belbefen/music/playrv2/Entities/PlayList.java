/*
 * Stores user-made and system playlists as SQLite rows through SugarRecord and keeps user
 * playlists and their songs in step with a remote API through a status field. Local edits go
 * through save or superSave, which mark a row NEW when it has no uid yet or UPDATE when it has
 * one. Deletes of already-synced user playlists only mark the row DELETE, so the sync queries can
 * find it later. The three public Runnables push new, updated and deleted songs to the tracks
 * endpoint, then copy the server's uid and modification stamp back into local rows with saves that
 * keep the new status. System playlists fetch their songs on demand from a category endpoint
 * chosen through the matching SystemPlayList. Playback goes through the shared DataHolder state.
 */
package com.belbefen.music.playrv2.Entities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.ApiParser;
import com.belbefen.music.playrv2.Common.Enums;
import com.belbefen.music.playrv2.Common.TimeUtils;
import com.belbefen.music.playrv2.Common.UrlHelper;
import com.belbefen.music.playrv2.Network.RequestMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each non-ignored field is a persisted column; the static finders build their WHERE clauses from
 * these column names, such as PLAY_LIST_TYPE and STATUS.
 */
public class PlayList extends SugarRecord {
    /**
     * Mirrors the SugarRecord id; getId refreshes it from super and falls back to -1 for unsaved
     * rows.
     */
    private Long id;
    private String name;
    /**
     * 1-based display order among active user playlists; RepairPositions and the reorder helpers
     * keep it contiguous.
     */
    private int position;
    /**
     * Raw server modification stamp; getLastModified strips it down before returning it.
     */
    private String lastModified;
    private Enums.EntityStatus status = Enums.EntityStatus.NEW;
    /**
     * Server-side identifier, empty until the first successful sync; superSave uses its emptiness
     * to choose NEW or UPDATE.
     */
    private String uid;
    private Enums.PlaylistType playListType;

    @Ignore
    private Enums.DataResourceType categoryType = null;

    public PlayList() {
    }

    /**
     * Counts user playlists that are not soft-deleted, which is the same set GetAllByPositionAsc
     * returns.
     */
    public static long CountUserPlaylists() {
        return count(PlayList.class, "STATUS != 'DELETE' and PLAY_LIST_TYPE == 'USER'", null);
    }

    public static List<PlayList> GetAllByPositionAsc() {
        return find(PlayList.class, String.format("STATUS != '%s' and PLAY_LIST_TYPE == 'USER' Order by POSITION", "DELETE"));
    }

    public static List<PlayList> GetAllUserPlaylistsByPositionDesc() {
        return find(PlayList.class, String.format("STATUS != '%s'  and PLAY_LIST_TYPE == 'USER' Order by POSITION desc", "DELETE"));
    }

    /**
     * Renumbers active user playlists 1..n in their current order, closing gaps left by deletes.
     * saveAfterSync is used so the rows keep their sync status.
     */
    public static void RepairPositions() {
        List<PlayList> items = GetAllByPositionAsc();
        for (int i = 1; i <= items.size(); i++) {
            PlayList item = items.get(i - 1);
            item.setPosition(i);
            item.saveAfterSync();
        }
    }

    /**
     * Takes indexes in a list shown in descending order and maps them onto the ascending list.
     * Example: size 5, fromPosition 0 gives from 4. This relies on positions being 1..n, so index
     * i holds position i+1.
     */
    public static void changeIndex(int fromPosition, int toPosition) {
        List<PlayList> allPlaylists = GetAllByPositionAsc();
        int from = allPlaylists.size() - fromPosition - 1;
        int to = allPlaylists.size() - toPosition - 1;

        PlayList currentItem = allPlaylists.get(from);
        // Example: positions 1..5, fromPosition 3 and toPosition 0 give from 1 and to 4. The moved
        // item gets position 5, and the loop below gives indexes 2..4 the positions 2, 3 and 4.
        currentItem.setPosition(to + 1);
        currentItem.save();

        if (to > from) {
            for (int i = from + 1; i <= to; i++) {
                PlayList item = allPlaylists.get(i);
                item.setPosition(i);
                item.superSave();
            }
        } else {
            // Moving toward lower indexes shifts each item in [to, from) up one slot: its old
            // position i+1 becomes i+2.
            for (int i = to; i < from; i++) {
                PlayList item = allPlaylists.get(i);
                item.setPosition(i + 2);
                item.superSave();
            }
        }
    }

    /**
     * The active list is loaded before anything is deleted, so the renumbering loop still iterates
     * it and skips the deleted playlist by id. Remaining playlists get positions 1..n-1 without
     * changing their sync status.
     */
    public static void deleteAndUpdatePosition(int position, Context context, PlayList playList) {
        List<PlayList> playLists = GetAllByPositionAsc();

        for (Song song : playList.getSongs()) {
            song.delete();
        }
        playList.delete();
        int currentPosition = 1;
        for (PlayList list : playLists) {
            if (!list.getId().equals(playList.getId())) {
                list.setPosition(currentPosition);
                list.saveAfterSync();
                currentPosition++;
            }
        }
    }

    public static PlayList findByName(String name) {
        // The match ignores case, and single quotes are stripped from the input before it is
        // placed in the query. For example, "Rock 'n' Roll" becomes "rock n roll". The first match
        // is returned, or null if there is none.
        List<PlayList> playlists = find(PlayList.class, String.format("LOWER(name) = '%s' and STATUS != 'DELETE'", name.replace("'", "").toLowerCase()));
        return playlists.size() > 0 ? playlists.get(0) : null;
    }

    public static PlayList findByUid(String uid) {
        // Unlike the other finders, this lookup is not limited to USER playlists.
        List<PlayList> playLists = find(PlayList.class, "UID = ? and STATUS != 'DELETE'", uid);
        return playLists.size() > 0 ? playLists.get(0) : null;
    }

    /**
     * Includes soft-deleted rows, since there is no STATUS filter.
     */
    public static List<PlayList> getAllUserPlaylists() {
        return find(PlayList.class, String.format(" PLAY_LIST_TYPE == 'USER'"));
    }

    public static List<PlayList> getDeletedPlayLists() {
        // Only soft-deleted playlists that the server already knows, by a non-empty uid, need a
        // remote delete. Deleted NEW ones were removed locally by delete().
        return find(PlayList.class, String.format("STATUS == '%s' and PLAY_LIST_TYPE == 'USER' and UID != ''", "DELETE"));
    }

    public static List<PlayList> getNewPlayLists() {
        return find(PlayList.class, String.format("STATUS == '%s' and PLAY_LIST_TYPE == 'USER'", "NEW"));
    }

    public static List<PlayList> getNotSynchronized() {
        // Covers NEW, UPDATE and DELETE rows alike.
        return find(PlayList.class, String.format("STATUS != '%s' and PLAY_LIST_TYPE == 'USER'", "SYNCHRONIZED"));
    }

    public static ArrayList<Song> getSongsById(long id) {
        ArrayList<Song> songs = new ArrayList<>();
        PlayList playList = findById(PlayList.class, id);
        // An unknown id yields an empty list, still passed through Song.getSortedListByPosition.
        return Song.getSortedListByPosition((ArrayList<Song>) (playList != null ? playList.getSongs() : songs));
    }

    public static List<PlayList> getUpdatedPlayLists() {
        return find(PlayList.class, String.format("STATUS == '%s' and PLAY_LIST_TYPE == 'USER' and UID != ''", "UPDATE"));
    }

    //region User Playlist Constructor

    public PlayList(Long id, String name, int position, Enums.PlaylistType type) {
        this.id = id;
        this.name = name;
        this.position = position;
        // A fresh playlist has an empty uid and NEW status, so superSave keeps it NEW until a
        // server uid is set.
        lastModified = "";
        status = Enums.EntityStatus.NEW;
        uid = "";
        this.playListType = type;
    }

    //endregion

    public Enums.DataResourceType GetCategoryType() {
        // Resolved once per instance: NONE when no SystemPlayList shares this uid, otherwise that
        // system playlist's category.
        if (categoryType == null) {
            SystemPlayList sysPlaylist = getSystemPlaylist();

            if (sysPlaylist == null)
                categoryType = Enums.DataResourceType.NONE;
            else
                categoryType = sysPlaylist.GetCategoryType();
        }

        return categoryType;
    }

    /**
     * Starts loadSystemSongs on a new thread and returns at once. getSongs uses the same Runnable
     * but waits for it.
     */
    public void LoadSongsAsync() {
        Thread thr = new Thread(loadSystemSongs);
        thr.start();
    }

    /**
     * Fetches a system playlist's songs from the endpoint for its category and stores the ones not
     * already present. Playlists with category NONE, or any category without a case below, leave
     * the URL empty and stop.
     */
    @Ignore
    private Runnable loadSystemSongs =
            new Runnable() {
                @Override
                public void run() {
                    try {
                        Enums.DataResourceType categoryType = GetCategoryType();
                        if (categoryType == Enums.DataResourceType.NONE) {
                            return;
                        }

                        String currentApiUrl = "";
                        switch (categoryType) {
                            case GENRE:
                                currentApiUrl = UrlHelper.getApiV2GenresPath(DataHolder.getAppContext());
                                break;
                            case MOOD:
                                currentApiUrl = UrlHelper.getApiV2MoodsPath(DataHolder.getAppContext());
                                break;
                            case TRENDING:
                                currentApiUrl = UrlHelper.getApiV2TrendingPath(DataHolder.getAppContext());
                                break;
                            case SEARCH:
                                currentApiUrl = UrlHelper.getApiV2SearchPath(DataHolder.getAppContext());
                                break;
                        }

                        if (currentApiUrl.isEmpty())
                            return;

                        // The playlist's uid is appended to the category path, and basic=false is
                        // sent as a query flag on the request.
                        String requestUrl = currentApiUrl + "playlists/" + getUid() + "?basic=false";
                        String jsonStr = RequestMaker.makeServiceCall(requestUrl, Enums.Verbs.GET, null, DataHolder.getAppContext());
                        List<Song> parsedSongs = ApiParser.ParseSongsResultFromApi(jsonStr, DataHolder.getAppContext());

                        List<Song> songToSave = new ArrayList<>();
                        // getAllSongs includes DELETE-marked rows, so songs the user removed are
                        // not added back by a reload.
                        List<Song> currentSongs = getAllSongs();
                        for (Song song : parsedSongs) {
                            //check to avoid adding duplicate songs
                            if (!song.IsContainsOn(currentSongs)) {
                                song.setPlayListId(getId());
                                songToSave.add(song);
                            }
                        }

                        // All new rows are written in one transaction, after each has been given
                        // this playlist's id.
                        Song.saveInTx(songToSave);
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Sends every NEW song of this playlist to the server in one POST. The response array is
     * matched to newSongs by index, so element i updates song i with its uid and stamp.
     */
    @Ignore
    public Runnable SynchronizeNewSongTask =
            new Runnable() {
                @Override
                public void run() {
                    List<Song> newSongs = getNewSongs();
                    if (newSongs.size() == 0) {
                        return;
                    }

                    JSONArray songsArray = new JSONArray();
                    for (Song song : newSongs) {
                        try {
                            JSONObject trackObject = new JSONObject();
                            trackObject.put("Uid", song.getUid());
                            trackObject.put("Position", song.getPosition());
                            JSONObject songObject = new JSONObject();
                            // Each track object nests a song object carrying its metadata and the
                            // stream, track and uploader links.
                            songObject.put("SongType", String.valueOf(Enums.SongType.SoundCloudSong));
                            songObject.put("ResourceUniqueId", String.valueOf(song.getSoundCloudId()));
                            songObject.put("ArtistName", "");
                            songObject.put("SongName", song.getClearTitle());
                            // Song duration is held in milliseconds and sent as whole seconds,
                            // with truncation: 215400 becomes 215.
                            songObject.put("DurationInSeconds", song.getDuration() / 1000L);
                            songObject.put("CoverUrl", song.getOriginalImage());
                            songObject.put("StreamUrl", UrlHelper.getSoundCloudApiRoot() + "tracks/" + song.getSoundCloudId() + "/stream");
                            songObject.put("SongUrl", song.getTrackSoundCloudLink());
                            songObject.put("UploaderUrl", song.getUserSoundCloudLink());
                            trackObject.put("Song", songObject);
                            songsArray.put(trackObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Context appContext = DataHolder.getAppContext();
                    String playListUid = getUid();
                    try {
                        // The playlist uid is appended to the tracks path, so the server attaches
                        // the posted tracks to that playlist.
                        String response = RequestMaker.makeServiceCall(UrlHelper.getApiTracksPath(appContext) + playListUid, Enums.Verbs.POST, songsArray.toString(), appContext);
                        String lastModification = "";
                        if (!response.isEmpty()) {
                            JSONArray responseArray = new JSONArray(response);
                            // If the response holds fewer elements than were sent, getJSONObject
                            // throws JSONException and ends the loop. Songs already handled keep
                            // their new state.
                            for (int i = 0; i < songsArray.length(); i++) {
                                JSONObject responseObject = responseArray.getJSONObject(i);
                                if (responseObject != null) {
                                    if (i >= newSongs.size()) {
                                        break;
                                    }
                                    Song song = newSongs.get(i);
                                    song.setUid(responseObject.getString("Uid"));
                                    song.setLastModified(responseObject.getString("LastModification"));
                                    lastModification = song.getLastModified();
                                    song.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                                    // Each synced song is saved through Song.baseSave after being
                                    // marked SYNCHRONIZED.
                                    song.baseSave();
                                }
                            }
                        }

                        // The playlist takes the stamp of the last song the server answered for.
                        if (!lastModification.isEmpty()) {
                            setLastModified(lastModification);
                            saveAfterSync();
                        }
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even after a failure, and marks the playlist UPDATE when it has a
                        // uid or NEW when it does not. This replaces any status set by the
                        // saveAfterSync above.
                        superSave();
                    }
                }
            };

    /**
     * Same flow as SynchronizeNewSongTask but for UPDATE songs that have a uid. It is sent as a
     * PUT to the bare tracks path, without the playlist uid.
     */
    @Ignore
    public Runnable SynchronizeUpdateSongTask =
            new Runnable() {
                @Override
                public void run() {
                    List<Song> updatedSongs = getUpdatedSongs();
                    if (updatedSongs.size() == 0) {
                        return;
                    }

                    JSONArray songsArray = new JSONArray();
                    for (Song song : updatedSongs) {
                        try {
                            JSONObject trackObject = new JSONObject();
                            trackObject.put("Uid", song.getUid());
                            trackObject.put("Position", song.getPosition());
                            JSONObject songObject = new JSONObject();
                            songObject.put("SongType", String.valueOf(Enums.SongType.SoundCloudSong));
                            songObject.put("ResourceUniqueId", String.valueOf(song.getSoundCloudId()));
                            songObject.put("ArtistName", "");
                            songObject.put("SongName", song.getClearTitle());
                            songObject.put("DurationInSeconds", song.getDuration() / 1000L);
                            songObject.put("CoverUrl", song.getOriginalImage());
                            songObject.put("StreamUrl", UrlHelper.getSoundCloudApiRoot() + "tracks/" + song.getSoundCloudId() + "/stream");
                            songObject.put("SongUrl", song.getTrackSoundCloudLink());
                            songObject.put("UploaderUrl", song.getUserSoundCloudLink());
                            trackObject.put("Song", songObject);
                            songsArray.put(trackObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Context appContext = DataHolder.getAppContext();
                    try {
                        String response = RequestMaker.makeServiceCall(UrlHelper.getApiTracksPath(appContext), Enums.Verbs.PUT, songsArray.toString(), appContext);
                        String lastModification = "";
                        if (!response.isEmpty()) {
                            JSONArray responseArray = new JSONArray(response);
                            for (int i = 0; i < songsArray.length(); i++) {
                                JSONObject responseObject = responseArray.getJSONObject(i);
                                if (responseObject != null) {
                                    if (i >= updatedSongs.size()) {
                                        break;
                                    }
                                    Song song = updatedSongs.get(i);
                                    song.setUid(responseObject.getString("Uid"));
                                    song.setLastModified(responseObject.getString("LastModification"));
                                    lastModification = song.getLastModified();
                                    song.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                                    song.baseSave();
                                }
                            }
                        }

                        if (!lastModification.isEmpty()) {
                            setLastModified(lastModification);
                            saveAfterSync();
                        }
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        superSave();
                    }
                }
            };

    /**
     * Sends one DELETE request per DELETE-marked song that has a uid. A song whose request times
     * out or gets no valid answer stays marked and is picked up again on the next run.
     */
    @Ignore
    public Runnable SynchronizeDeleteSongTask =
            new Runnable() {
                @Override
                public void run() {
                    List<Song> deletedSongs = getDeletedSongs();
                    if (deletedSongs.size() == 0) {
                        return;
                    }

                    Context appContext = DataHolder.getAppContext();
                    for (Song song : deletedSongs) {
                        try {
                            // The song's uid, not the playlist's, is appended to the tracks path.
                            String response = RequestMaker.makeServiceCall(UrlHelper.getApiTracksPath(appContext) + song.getUid(), Enums.Verbs.DELETE, "", appContext);
                            if (!response.isEmpty()) {
                                // only delete locally once the server answered with valid JSON
                                new JSONObject(response);
                                song.baseDelete(appContext);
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
     * Does nothing when no music service is registered or the playlist has no active songs.
     * Otherwise it replaces the shared playlist data before choosing a start index.
     */
    public void StartPlayPlaylist(boolean isShuffle) {
        if (DataHolder.getMusicService() == null)
            return;

        ArrayList<Song> songs = (ArrayList<Song>) getSongs();
        if (songs == null || songs.size() == 0) {
            return;
        }

        PlayListData newPlaylistData = new PlayListData(songs, getName(), getId());

        DataHolder.setPlayListData(newPlaylistData);

        if (!isShuffle) {
            // Without shuffle, playback starts from the first song in position order.
            DataHolder.getMusicService().SongPicked(0);
            return;
        }

        // totalSize is at least 1 here because songs was checked non-empty, so nextInt never gets
        // 0.
        int randomPosition = 0;
        int totalSize = newPlaylistData.getTracks().size();
        if (totalSize > 0) {
            Random r = new Random();
            randomPosition = r.nextInt(totalSize);
        }

        // A random pick that matches the path of the song now playing triggers another full call,
        // which reloads songs and data. A one-song playlist skips this check and plays that song.
        if (DataHolder.getCurrentlyPlayed() != null && songs.size() > 1 && songs.get(randomPosition).getPath().equals(DataHolder.getCurrentlyPlayed().getPath())) {
            StartPlayPlaylist(true);
        } else {
            DataHolder.getMusicService().SongPicked(randomPosition);
        }
    }

    public void addNewSong(Song song, Context context) {
        try {
            // Copies the song into this playlist at the end. With 3 active songs the copy gets
            // position 4.
            Song currentSong = new Song(song.getId(), song.getSoundCloudId(), song.getClearTitle(), song.getOriginalImage(), (int) totalSongs() + 1, getId(), song.getDuration(), song.getUserSoundCloudLink(), song.getTrackSoundCloudLink(), song.getPlaybackCount());
            currentSong.superSave();

            // The shared track list is refreshed only when the loaded playlist data belongs to
            // this playlist.
            if (DataHolder.getPlayListData() != null) {
                if (DataHolder.getPlayListData().playLisId.equals(getId())) {
                    DataHolder.getPlayListData().setTracks((ArrayList<Song>) getSongs());
                }
            }
        } catch (Exception ex) {
        }
        // The broadcast is sent even when the insert above threw, because that catch is empty.
        Intent localIntent = new Intent("update_tracks_action_occurred");
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    /**
     * Removes the row outright instead of soft-deleting it. If the music service's IsPng() returns
     * true and the loaded playlist has the same name, ignoring case, the player is paused and told
     * to close.
     */
    public void baseDelete(Context context) {
        super.delete();
        if (DataHolder.getCurrentlyPlayed() != null && DataHolder.getPlayListData() != null) {
            if (DataHolder.getMusicService() != null) {
                if (DataHolder.getMusicService().IsPng()) {
                    if (getName().toLowerCase().equals(DataHolder.getPlayListData().getName().toLowerCase())) {
                        DataHolder.getMusicService().PausePlayer(true, false);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remove_player_event_occured"));
                    }
                }
            }
        }
    }

    /**
     * True only for an active song in this playlist with the same SOUND_CLOUD_ID; null input gives
     * false.
     */
    public boolean contains(Song song) {
        if (song == null)
            return false;

        List<Song> songs = Song.find(Song.class, String.format("STATUS != 'DELETE' and SOUND_CLOUD_ID = %s and PLAY_LIST_ID = %s", String.valueOf(song.getSoundCloudId()), String.valueOf(getId())));
        return songs.size() > 0;
    }

    /**
     * A user playlist that has been saved with any status other than NEW is only marked DELETE, so
     * a sync can remove it remotely. NEW user playlists and all system playlists are removed at
     * once. The soft path returns true when the save yields an id above 0.
     */
    @Override
    public boolean delete() {
        if (getType() == Enums.PlaylistType.USER && getStatus() != Enums.EntityStatus.NEW) {
            setStatus(Enums.EntityStatus.DELETE);
            return super.save() > 0;
        }

        return super.delete();
    }

    public Song findSongBySoundCloudIdInCurrentPlayList(String soundCloudId) {
        List<Song> songs = Song.find(Song.class, "SOUND_CLOUD_ID = ? and STATUS != 'DELETE' and PLAY_LIST_ID = ?", soundCloudId, String.valueOf(getId()));
        return songs.size() > 0 ? songs.get(0) : null;
    }

    /**
     * Returns every song row for this playlist, including DELETE-marked ones waiting for sync.
     */
    public List<Song> getAllSongs() {
        return Song.find(Song.class, String.format("PLAY_LIST_ID = %s", String.valueOf(getId())));
    }

    public String getBigCoverUrl() {
        // Takes the first active song by position whose ORIGINAL_IMAGE is neither empty nor the
        // text 'null', and returns its big image. It returns "" when there is none. getCoverUrl
        // works the same way but returns the small image.
        List<Song> songs = Song.findWithQuery(Song.class, String.format("Select * from Song where PLAY_LIST_ID = %s and STATUS != 'DELETE' and ORIGINAL_IMAGE <> '' and  ORIGINAL_IMAGE <> 'null'  Order by POSITION LIMIT 1", String.valueOf(getId())));
        return songs.size() > 0 ? songs.get(0).getBigImage() : "";
    }

    public String getCoverUrl() {
        List<Song> songs = Song.findWithQuery(Song.class, String.format("Select * from Song where PLAY_LIST_ID = %s and ORIGINAL_IMAGE <> ''  and  ORIGINAL_IMAGE <> 'null' and STATUS != 'DELETE' Order by POSITION LIMIT 1", String.valueOf(getId())));
        return songs.size() > 0 ? songs.get(0).getSmallImage() : "";
    }

    /**
     * Only deletions the server knows about, those with a non-empty uid, are returned for
     * SynchronizeDeleteSongTask.
     */
    public List<Song> getDeletedSongs() {
        return Song.find(Song.class, String.format("STATUS == '%s' and UID != '' and PLAY_LIST_ID ='%s'", "DELETE", getId()));
    }

    @Override
    public Long getId() {
        if (super.getId() != null) {
            id = super.getId();
        }
        // An unsaved playlist reports -1, so song queries keyed on PLAY_LIST_ID use -1 as well.
        if (id == null) {
            id = -1L;
        }
        return id;
    }

    public String getLastModified() {
        // Removes every character except digits, '-' and '?'. For example, "ab12-3c" becomes
        // "12-3".
        return lastModified.replaceAll("[^-?0-9]+", "");
    }

    /**
     * A null name is replaced by "" and kept, so callers such as baseDelete can lower-case it
     * safely.
     */
    public String getName() {
        if (name == null) {
            name = "";
        }
        return name;
    }

    public List<Song> getNewSongs() {
        return Song.find(Song.class, String.format("STATUS == '%s' and PLAY_LIST_ID ='%s'", "NEW", getId()));
    }

    /**
     * Includes NEW, UPDATE and DELETE songs.
     */
    public List<Song> getNotSyncedSongs() {
        return Song.find(Song.class, String.format("STATUS != 'SYNCHRONIZED' and PLAY_LIST_ID = %s", String.valueOf(getId())));
    }

    public int getPosition() {
        return this.position;
    }

    public List<Song> getSongs() {
        return getSongs(false);
    }

    /**
     * Behaviour depends on getType(); a null type makes this switch throw NullPointerException.
     */
    public List<Song> getSongs(boolean withoutDuplicates) {
        List<Song> songs = new ArrayList<>();
        switch (getType()) {
            case USER:
                songs = Song.find(Song.class, String.format("STATUS != 'DELETE' and PLAY_LIST_ID = %s Order by POSITION", String.valueOf(getId())));

                // Deduplication keeps the first song for each SOUND_CLOUD_ID in position order and
                // calls superDelete on every later copy.
                if (withoutDuplicates) {
                    try {
                        List<Song> duplicate = new ArrayList<>();
                        Map<Long, Song> currentGoodSongs = new HashMap<>();

                        for (Song song : songs) {
                            Long id = song.getSoundCloudId();
                            if (currentGoodSongs.get(id) == null) {
                                currentGoodSongs.put(id, song);
                            } else {
                                duplicate.add(song);
                            }
                        }

                        if (duplicate.size() > 0) {
                            for (Song song : duplicate) {
                                song.superDelete();
                            }
                            // The HashMap does not keep order, so the kept songs are sorted by
                            // position again. Without duplicates the original query order is kept.
                            songs = new ArrayList<>(currentGoodSongs.values());
                            Collections.sort(songs, new Comparator<Song>() {
                                @Override
                                public int compare(Song o1, Song o2) {
                                    return o1.getPosition() > o2.getPosition() ? 1 : (o1.getPosition() < o2.getPosition() ? -1 : 0);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case SYSTEM:
                String query;
                // Trending playlists keep server order by position; other system categories show
                // the newest songs first.
                if (GetCategoryType() != Enums.DataResourceType.TRENDING) {
                    query = String.format("STATUS != 'DELETE' and PLAY_LIST_ID = %s Order by LAST_MODIFIED desc", String.valueOf(getId()));
                } else {
                    query = String.format("STATUS != 'DELETE' and PLAY_LIST_ID = %s Order by POSITION", String.valueOf(getId()));
                }

                songs = Song.find(Song.class, query);
                if (songs != null && songs.size() != 0) {
                    break;
                }

                // When no songs are stored, the loader runs on a new thread and this call blocks
                // until it ends, then queries again. Calling this on a thread that must not block
                // therefore waits on the network request.
                Thread thr = new Thread(loadSystemSongs);
                thr.start();
                try {
                    thr.join();
                    songs = Song.find(Song.class, query);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    songs = new ArrayList<>();
                }
                break;
        }

        return songs;
    }

    public Enums.EntityStatus getStatus() {
        return this.status;
    }

    /**
     * The system playlist is matched by this playlist's uid; GetCategoryType depends on this
     * lookup.
     */
    public SystemPlayList getSystemPlaylist() {
        return SystemPlayList.FindByUID(getUid());
    }

    /**
     * Adds up the song durations in milliseconds. For a system playlist with no stored songs,
     * getSongs may first load them over the network.
     */
    public Long getTotalDuration() {
        long duration = 0;
        for (Song song : getSongs()) {
            duration += song.getDuration();
        }
        return duration;
    }

    public String getTotalDurationString() {
        return TimeUtils.millisToNumbersStrung(getTotalDuration());
    }

    public Enums.PlaylistType getType() {
        return this.playListType;
    }

    public String getUid() {
        return uid;
    }

    public List<Song> getUpdatedSongs() {
        return Song.find(Song.class, String.format("STATUS == '%s' and UID != '' and PLAY_LIST_ID ='%s'", "UPDATE", getId()));
    }

    public void removeSong(Song song, Context context) {
        // Scans every row, including DELETE ones, so that the status check below can pass over
        // soft-deleted copies.
        List<Song> playListTracks = getAllSongs();
        for (int i = 0; i < playListTracks.size(); i++) {
            Song songD = playListTracks.get(i);
            if (songD.getStatus() != Enums.EntityStatus.DELETE && songD.getSoundCloudId().equals(song.getSoundCloudId())) {
                // The list index passed in is the 1-based stored position minus one. Only the
                // first song with that SoundCloud id is removed; DELETE-marked rows waiting for
                // sync are passed over.
                songD.deleteAndUpdatePosition(songD.getPosition() - 1, new PlayListData((ArrayList<Song>) getSongs(), getName(), getId()), context);
                break;
            }
        }
    }

    /**
     * User playlists go through superSave, which marks them for sync. Other types are saved as
     * they are.
     */
    @Override
    public long save() {
        if (getType() == Enums.PlaylistType.USER) {
            return superSave();
        } else {
            return super.save();
        }
    }

    /**
     * Writes the row without changing its status; used after sync and when renumbering, so those
     * writes do not mark the row changed.
     */
    public void saveAfterSync() {
        super.save();
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStatus(Enums.EntityStatus status) {
        this.status = status;
    }

    public void setType(Enums.PlaylistType type) {
        this.playListType = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Any write made through this method marks the playlist for sync: NEW when uid is empty and
     * UPDATE otherwise. This also overwrites a DELETE status.
     */
    public long superSave() {
        if (this.getUid().isEmpty()) {
            setStatus(Enums.EntityStatus.NEW);
        } else {
            setStatus(Enums.EntityStatus.UPDATE);
        }
        return super.save();
    }

    /**
     * Counts active songs. addNewSong uses this count to place a new song at the end.
     */
    public long totalSongs() {
        return Song.count(Song.class, "PLAY_LIST_ID = ? and STATUS != 'DELETE'", new String[]{getId().toString()});
    }
}
