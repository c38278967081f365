/*
 * Persists one song as a Sugar ORM row with its SoundCloud metadata, its 1-based position in a
 * playlist, and a sync status. Saves go through superSave, which marks the row NEW when it has no
 * uid and UPDATE when it has one. delete removes rows without a uid outright and only marks the
 * others DELETE, so getNotSynchronized still returns them. Static helpers sort lists in place and
 * renumber positions after a move. The instance delete paths also update the playlist held in
 * DataHolder and send local broadcasts to the player and track screens. generateShareLink builds a
 * Branch short link for the song.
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
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Song extends SugarRecord {

    /**
     * Shadows the id kept by SugarRecord; getId and setId are overridden so both stay in step.
     */
    @Expose
    private Long id;
    @Expose
    private Long soundCloudId;
    @Expose
    private String title;
    @Expose
    private int position;
    @Expose
    private Long playListId;
    @Expose
    private String originalImage;
    @Expose
    private String smallImage;
    @Expose
    private String bigImage;
    @Expose
    private Long duration;
    @Expose
    private String userSoundCloudLink;
    @Expose
    private String trackSoundCloudLink;
    @Expose
    @Ignore
    private String path;
    @Expose
    private String lastModified;
    /**
     * Takes NEW, UPDATE, DELETE or SYNCHRONIZED as the code here uses it; superSave and delete
     * overwrite it on every write.
     */
    @Expose
    private Enums.EntityStatus status;
    /**
     * Empty until assigned; while empty, saves mark the row NEW and delete removes the row instead
     * of flagging it.
     */
    @Expose
    private String uid;
    @Expose
    @Ignore
    private Long playbackCount;
    @Expose
    @Ignore
    private Long albumId;
    @Expose
    @Ignore
    private String artist;
    /**
     * A loaded row therefore always reports SoundCloudSong until setLocalType or setRadioType is
     * called on it.
     */
    @Expose
    @Ignore
    private Enums.SongType type = Enums.SongType.SoundCloudSong;

    private static List<String> disallowedCharacters = Arrays.asList("-", "(", ")", "[", "]", "\"", "/", ",", "~", "_", "&", ".", ":", "!");

    public Song() {}

    public Song(Long id, long soundCloudId, String title, String originalImage, int position, Long playListId, Long duration, String userSoundCloudLink, String trackSoundCloudLink, Long playbackCount) {
        // The literal text "null", as opposed to a null reference, is turned into an empty image
        // path.
        if("null".equals(originalImage)){
            originalImage = "";
        }
        this.id = id;
        this.soundCloudId = soundCloudId;
        this.title = title;
        this.position = position;
        this.playListId = playListId;
        this.originalImage = originalImage;
        this.smallImage = originalImage;
        // smallImage keeps the source URL, while bigImage swaps the size suffix, so a URL ending
        // in "-large.jpg" ends in "-t300x300.jpg".
        this.bigImage = originalImage.replace("large.jpg", "t300x300.jpg");
        this.duration = duration;
        this.userSoundCloudLink = userSoundCloudLink;
        this.trackSoundCloudLink = trackSoundCloudLink;
        this.playbackCount = playbackCount;
        this.lastModified = "";
        this.status = Enums.EntityStatus.NEW;
        this.uid = "";
    }

    /**
     * Copies the metadata but stores the normalized getClearTitle rather than the raw title. It
     * resets lastModified, uid and status, so the copy saves as a NEW record. The in-memory-only
     * fields keep their defaults.
     */
    public Song(Song song){
        this.id = song.getId();
        this.soundCloudId = song.getSoundCloudId();
        this.title =  song.getClearTitle();
        this.position = song.getPosition();
        this.playListId = song.getPlayListId();
        this.originalImage = song.getOriginalImage();
        this.smallImage = song.getOriginalImage();
        this.bigImage = song.getOriginalImage().replace("large.jpg", "t300x300.jpg");
        this.duration = song.getDuration();
        this.userSoundCloudLink = song.getUserSoundCloudLink();
        this.trackSoundCloudLink = song.getTrackSoundCloudLink();
        this.lastModified = "";
        this.status = Enums.EntityStatus.NEW;
        this.uid = "";
    }

    /**
     * Sorts in place, highest count first; a null count reads as 0 through getPlaybackCount. A
     * null list yields a new empty list instead.
     */
    public static ArrayList<Song> GetSortedListByPlaybackCounts(ArrayList<Song> songs){
        if(songs == null){
            songs = new ArrayList<Song>();
        }
        else {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song song1, Song song2) {
                    return song2.getPlaybackCount().compareTo(song1.getPlaybackCount());
                }
            });
        }
        return songs;
    }

    /**
     * Positions are list index + 1. The moved song gets newIndex + 1 and the songs it passed shift
     * by one. For example, moving index 1 to index 3 in positions 1..5 gives the mover 4 and the
     * songs at indices 2 and 3 get 2 and 3. Moving index 3 to index 1 gives the mover 2 and
     * indices 1 and 2 get 3 and 4. Each touched song is saved, which marks it NEW or UPDATE.
     */
    public static List<Song> changeIndex(int oldIndex, int newIndex, List<Song> songs){
        Song song = songs.get(oldIndex);
        song.setPosition(newIndex + 1);

        song.save();

        if(newIndex > oldIndex){
            for(int i = oldIndex + 1; i <= newIndex; i++){
                Song songToUpdate = songs.get(i);
                songToUpdate.setPosition(i);
                songToUpdate.superSave();
            }
        }else {
            for(int i = newIndex; i < oldIndex; i++){
                Song songToUpdate = songs.get(i);
                songToUpdate.setPosition(i + 2);
                songToUpdate.superSave();
            }
        }

        // The cast requires the caller to pass an ArrayList; the returned list is that same
        // object, re-sorted.
        return getSortedListByPosition((ArrayList<Song>)songs);
    }

    /**
     * Rows marked DELETE are skipped. String.valueOf turns a null uid into the text "null".
     * Returns the first match or null.
     */
    public static Song findByUid(String uid) {
        List<Song> songs = find(Song.class, "UID = ? and STATUS != 'DELETE'", String.valueOf(uid));
        if(songs.size() > 0){
            return songs.get(0);
        }
        else{
            return null;
        }
    }

    /**
     * Matches on SoundCloud id and falls back to position 1 when no song matches. Songs without an
     * id all read as -1, so they match one another.
     */
    public static int findNewPosition(List<Song> songs, Song oldSong){
        int newPosition = 1;

        for(Song songToCheck : songs){
            if(songToCheck.getSoundCloudId().equals(oldSong.getSoundCloudId())){
                newPosition = songToCheck.getPosition();
                break;
            }
        }
        return newPosition;
    }

    /**
     * Includes rows marked DELETE as well as NEW and UPDATE ones.
     */
    public static List<Song> getNotSynchronized() {
        return find(Song.class, String.format("STATUS != '%s'", "SYNCHRONIZED"));
    }

    /**
     * Compares lastModified values after stripping them to digits and dashes, read as
     * yyyy-MM-ddHHmmss. An empty or unparseable value, as a song not yet synced has, yields a null
     * date, which sorts after every dated song.
     */
    public static ArrayList<Song> getSortedListByLastModified(ArrayList<Song> songs){
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song song1, Song song2) {
                Date modifiedDate1 = stringToDate(song1.getLastModified(),"yyyy-MM-ddHHmmss");
                Date modifiedDate2 = stringToDate(song2.getLastModified(),"yyyy-MM-ddHHmmss");
                // Returns 1 when only the first date is missing, -1 when only the second is, and 0
                // when both are.
                if (modifiedDate1 == null || modifiedDate2 == null)
                    return modifiedDate1 == null ? (modifiedDate2 == null ? 0 : 1) : -1;
                return modifiedDate1.compareTo(modifiedDate2);
            }
        });

        return songs;
    }

    public static ArrayList<Song> getSortedListByPosition(ArrayList<Song> songs){
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song song1, Song song2) {
                return song1.getPosition() - song2.getPosition();
            }
        });

        return songs;
    }

    /**
     * The ParsePosition overload returns null on a parse failure instead of throwing. A new
     * formatter is built per call, using the default locale.
     */
    private static Date stringToDate(String textDate, String format){
        Date date = null;

        if(textDate == null) {
            date= null;
        }else {
            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat sdfrmt = new SimpleDateFormat(format);
            date = sdfrmt.parse(textDate, pos);
        }
        return date;
    }

    /**
     * Compares by uid only; since getUid maps null to "", two songs that both lack a uid count as
     * the same.
     */
    public boolean IsContainsOn(List<Song> songs){
        for(Song song: songs) {
            if(song.getUid().equals(this.getUid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the row at once through SugarRecord, skipping the soft delete. The runtime playlist
     * and player are then updated only if a song is playing and the service reports IsPng. Any
     * exception after the first delete is caught and ignored, so the row stays removed either way.
     */
    public void baseDelete(Context context){
        super.delete();

        try {
            if (DataHolder.getCurrentlyPlayed() != null) {
                if (DataHolder.getMusicService() != null && DataHolder.getMusicService().IsPng()) {
                    // Only songs with a uid, whose playlist has the same name as the runtime
                    // playlist, touch the runtime state.
                    if (!getUid().isEmpty() && DataHolder.getPlayListData() != null && DataHolder.getPlayListData().getName().equals(getPlaylist().getName())) {
                        if (getSoundCloudId().equals(DataHolder.getCurrentlyPlayed().getSoundCloudId())) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
                            // getPosition() - 1 converts the 1-based position into the list index
                            // that deleteSong expects.
                            deleteAndUpdatePosition(getPosition() - 1, DataHolder.getPlayListData(), context);
                            // deleteSong's delete() marks the row DELETE and saves it back, so it is
                            // removed again.
                            super.delete();
                        } else {
                            // Another song is playing, so the runtime track list is reloaded from
                            // this song's stored playlist.
                            DataHolder.getPlayListData().setTracks((ArrayList<Song>) getPlaylist().getSongs());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
                        }
                    }
                }
            }
        }
        catch (Exception e){

        }
    }

    public void baseSave(){
        super.save();
    }

    /**
     * Rows with no uid, or a uid starting with "0000", are removed outright. All others are kept
     * and flagged DELETE.
     */
    @Override
    public boolean delete() {
        if(getUid() == null || getUid().isEmpty() || getUid().startsWith("0000")) {
            return super.delete();
        }
        else
        {
            this.setStatus(Enums.EntityStatus.DELETE);
            // Calls SugarRecord's save directly, because superSave would overwrite the DELETE
            // status with NEW or UPDATE. Returns true when the save reports a positive id.
            return super.save() > 0;
        }
    }

    /**
     * Any exception is caught and ignored.
     */
    public void deleteAndUpdatePosition(int position, PlayListData currentPlaylist, Context context) {
        try {
            // Runs first so that currentPlaylist already lacks the song and has renumbered
            // positions before they are copied into the runtime state.
            deleteSong(position,currentPlaylist,context);
            PlayListData playListRuntime = DataHolder.getPlayListData();



            if(playListRuntime != null && playListRuntime.getName().equals(currentPlaylist.getName())){
                //2. Update data within runtime
                DataHolder.setPlayListData(currentPlaylist);
                Song currentlyPlayed = DataHolder.getCurrentlyPlayed();

                if(currentlyPlayed != null){

                    for(Song song : currentPlaylist.getTracks()){
                        // For SoundCloud songs getPath is rebuilt from the SoundCloud id, so equal
                        // paths mean the same track.
                        if(song.getPath().equals(currentlyPlayed.getPath())){
                            currentlyPlayed.setPosition(song.getPosition());
                            break;
                        }
                    }
                }

                //3. Update runtime and music service if needed
                if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null && DataHolder.getCurrentlyPlayed().getPath().equals(getPath())) {
                    // The deleted song is the one playing: with no tracks left the player is
                    // removed, otherwise playback restarts via PlaySameIndex(false).
                    if (currentPlaylist.getTracks().size() == 0) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remove_player_event_occured"));
                    }
                    else {
                        DataHolder.getMusicService().PlaySameIndex(false);
                    }
                }
            }

            // Sent whether or not the runtime playlist matched.
            if(currentPlaylist.getTracks().size() == 0) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_tracks_activity"));
            }
        }
        catch (Exception ex) {

        }
    }

    /**
     * position is the 0-based index of this song in the position-sorted tracks. Each later song
     * gets position i, one less than before. For example, deleting index 1 of four songs renumbers
     * indices 2 and 3 to positions 2 and 3. The entry is then removed from the list. Exceptions
     * are caught and ignored.
     */
    public void deleteSong(int position, PlayListData currentPlaylist, Context context) {
        try {

            ArrayList<Song> sortedTracks = getSortedListByPosition(currentPlaylist.getTracks());
            //1. Update position of all songs after this one
            for (int i = position + 1; i < sortedTracks.size(); i ++) {
                Song currentSong = sortedTracks.get(i);
                currentSong.setPosition(i );
                // Songs with an id of 0 or less are renumbered in memory only.
                if(currentSong.getId() > 0)
                {
                    currentSong.superSave();
                }
            }

            //2. Remove this songs
            this.delete();
            // Removes by index, so the song at that index is taken to be this one.
            sortedTracks.remove(position);
            currentPlaylist.setTracks(sortedTracks);


        }
        catch (Exception ex) {

        }
    }

    /**
     * The link carries the SoundCloud id plus either a playlist uid or a search term. The callback
     * runs on the Branch listener's thread, after the link is created.
     */
    public void generateShareLink(final Context context, final ShareRunnable callback) {

        // Without a network the callback gets an empty link and no link is requested.
        if(!Utils.IsNetworkAvailable()){
            Utils.ShowToastMessage(context,context.getString(R.string.MainPage_NoInternetConnetion));

            if(callback!= null) {
                callback.link = "";
                callback.run();
            }
            return;
        }

        String songSoundCloudId = String.valueOf(soundCloudId);
        String playlistUid = "";
        String term = "";

        // Only playlists whose type is not USER contribute their uid; user playlists and songs
        // with no playlist send the normalized title as the term instead. When a playlist is found
        // but has no uid, both values stay empty.
        if(getPlayListId() > 0){
            PlayList playList = getPlaylist();
            if(playList != null && playList.getUid() != null) {
                if(getPlaylist().getType() != Enums.PlaylistType.USER) {
                    playlistUid = playList.getUid();
                }else{
                    term = getClearTitle();
                }
            }
        }
        else{
            term = getClearTitle();
        }

        String dynamicImagePath = getBigImage();
        if (dynamicImagePath == null || dynamicImagePath.isEmpty()) {
            // Falls back to the placeholder image under the API root when the song has no artwork.
            dynamicImagePath = UrlHelper.getApiRoot(DataHolder.getAppContext()) + "images/placeholder.png";
        }

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject();
        branchUniversalObject.setTitle(String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(getTitle())));
        branchUniversalObject.setContentImageUrl(dynamicImagePath);
        branchUniversalObject.setContentIndexingMode(BranchUniversalObject.ContentIndexMode.PUBLIC);
        BranchUniversalObject contentObject = branchUniversalObject
                .addContentMetadata("song_uid", songSoundCloudId)
                .addContentMetadata("playlist_uid", playlistUid)
                .addContentMetadata("term", term);

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setChannel("playo");
        linkProperties.setFeature("android");

        contentObject.generateShortUrl(context, linkProperties,
                new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        // On error only a toast is shown and the callback is not run.
                        if (error != null) {
                            Utils.ShowToastMessage(context,error.getMessage());
                        } else {
                            if(callback != null) {
                                // The last path segment is appended as a key, so a URL ending in
                                // "/abc" becomes that URL plus "?key=abc". When the split yields
                                // no parts, the link is empty.
                                String[] split = url.split("/");
                                if (split.length > 0) {
                                    callback.link = url + "?key=" + split[split.length - 1];
                                }
                                else {
                                    callback.link = "";
                                }
                                callback.run();
                            }
                        }
                    }
                });
    }

    /**
     * Routed through superSave so every ordinary save also sets NEW or UPDATE.
     */
    @Override
    public long save() {
        return superSave();
    }

    /**
     * Removes the row directly, bypassing the DELETE flag that the overridden delete may set.
     */
    public void superDelete() {
        super.delete();
    }

    /**
     * getUid never returns null, so isEmpty is always reachable here.
     */
    public long superSave() {
        if(this.getUid().isEmpty()) {
            this.setStatus(Enums.EntityStatus.NEW);
        }
        else {
            this.setStatus(Enums.EntityStatus.UPDATE);
        }
        return super.save();
    }

    public Long getAlbumId() {
        return albumId == null ? -1: albumId;
    }

    public String getArtist() {
        return artist != null ? artist : "";
    }

    /**
     * Derived from originalImage on every call rather than read from the bigImage field.
     */
    public String getBigImage() {
        return originalImage != null ? originalImage.replace("large.jpg", "t300x300.jpg") : null;
    }

    /**
     * Replaces a null title with "" and stores it. It lowercases before passing to
     * CapitalizeString, so the input's capitals do not carry through.
     */
    public String getClearTitle() {
        if (title == null) {
            title = "";
        }
        return Utils.CapitalizeString(title.toLowerCase());
    }

    public Long getDuration() {
        return duration;
    }

    public String getFullName() {
        if (title == null) {
            title = "";
        }
        return Utils.CapitalizeFirstLetter(title);
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getLastModified() {
        // Keeps only digits, '-' and '?'. A timestamp with a 'T' and colons thus collapses into
        // the yyyy-MM-ddHHmmss shape used for sorting.
        return lastModified.replaceAll("[^-?0-9]+", "");
    }

    public String getOriginalImage() {
        return originalImage;
    }

    /**
     * SoundCloud songs rebuild and overwrite path from the API root and SoundCloud id on each
     * call. Other types return whatever setPath stored, or null.
     */
    public String getPath() {
        switch (this.type) {
            case SoundCloudSong:
                path = UrlHelper.getSoundCloudApiRoot() + "tracks/" + soundCloudId + "/stream";
                break;
        }

        return path;
    }

    public Long getPlayListId() {
        return this.playListId == null ? 0 : playListId;
    }

    public Long getPlaybackCount() {
        if(playbackCount == null) {
            playbackCount = 0l;
        }
        return playbackCount;
    }

    /**
     * Local songs get an in-memory LOCAL playlist with id -3, and Radio songs get null. Others
     * load the stored playlist when playListId > 0, or else a SYSTEM placeholder with id -3.
     */
    public PlayList getPlaylist() {
        PlayList playList = null;

        switch (this.getType()) {
            case Local:
                playList = new PlayList(-3l,"",-1, Enums.PlaylistType.LOCAL);
                break;
            case Radio:
                break;
            default:
                playList = this.getPlayListId() > 0 ? PlayList.findById(PlayList.class, this.playListId) : new PlayList(-3l,"",0, Enums.PlaylistType.SYSTEM);
                break;
        }

        return  playList;
    }

    public int getPosition() {
        return position;
    }

    public String getSmallImage() {
        return smallImage;
    }

    /**
     * Null stored ids read as -1 here, as do null playlist ids as 0 and null uids as "" in their
     * getters.
     */
    public Long getSoundCloudId() {
        return soundCloudId == null ? -1 : soundCloudId;
    }

    public Enums.EntityStatus getStatus() {
        return status;
    }

    public String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    public String getTrackSoundCloudLink() {
        return trackSoundCloudLink;
    }

    public Enums.SongType getType() {
        return type;
    }

    public String getUid() {
        return uid == null ? "" : uid;
    }

    public String getUserSoundCloudLink() {
        return userSoundCloudLink;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setBigImage(String bigImage) {
        this.bigImage = bigImage;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    @Override
    public void setId(Long id) {
        // Updates both the shadowing field and SugarRecord's own id.
        this.id = id;
        super.setId(id);
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setLocalType() {
        this.type = Enums.SongType.Local;
    }

    public void setOriginalImage(String originalImage) {
        this.originalImage = originalImage;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPlayListId(Long playListId) {
        this.playListId = playListId;
    }

    public void setPlaybackCount(Long playbackCount) {
        this.playbackCount = playbackCount;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRadioType() {
        this.type = Enums.SongType.Radio;
    }

    public void setSmallImage(String smallImage) {
        this.smallImage = smallImage;
    }

    public void setSoundCloudId(Long soundCloudId) {
        this.soundCloudId = soundCloudId;
    }

    public void setStatus(Enums.EntityStatus status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTrackSoundCloudLink(String trackSoundCloudLink) {
        this.trackSoundCloudLink = trackSoundCloudLink;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserSoundCloudLink(String userSoundCloudLink) {
        this.userSoundCloudLink = userSoundCloudLink;
    }
}
