/*
 * Turns JSON from the app's API and from station and track listings into the app's entity objects:
 * categories, notifications, playlists, songs, genres, stations and keys. Single-object methods
 * read fields with the throwing JSON getters, and the array methods walk a JSONArray in order and
 * call them once per element, passing 1-based positions where the entity has one. The three
 * String-taking methods parse the raw text themselves, first check network availability, and catch
 * JSONException so that whatever was parsed before a failure is still returned. Every method is
 * static and no state is shared between calls.
 */
package com.belbefen.music.playrv2.Common;

import android.content.Context;

import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Entities.Category;
import com.belbefen.music.playrv2.Entities.Notification;
import com.belbefen.music.playrv2.Entities.PlayList;
import com.belbefen.music.playrv2.Entities.ShoutCastGenre;
import com.belbefen.music.playrv2.Entities.ShoutcastStation;
import com.belbefen.music.playrv2.Entities.Song;
import com.belbefen.music.playrv2.Entities.SoundCloudKey;
import com.belbefen.music.playrv2.Entities.SystemPlayList;
import com.belbefen.music.playrv2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiParser {
    /**
     * Builds a Category whose detail URL is picked by resource type; Name, Uid, Total, Image and
     * LastModification are all required, so a missing key throws JSONException to the caller.
     */
    public static Category ParseCategory(JSONObject categoryJsonObject,  Context context, Enums.DataResourceType dataResourceType) throws JSONException {

        String name = categoryJsonObject.getString("Name");
        String uid = categoryJsonObject.getString("Uid");
        int total = categoryJsonObject.getInt("Total");
        String image = categoryJsonObject.getString("Image");
        // Drops every run of characters other than digits, '-' and '?', so for example
        // "/Date(1500000000000)/" becomes "1500000000000".
        String lastModified = categoryJsonObject.getString("LastModification").replaceAll("[^-?0-9]+", "");

        String url = "";
        // Each URL is base path + uid + "?basic=false"; any type other than TRENDING, MOOD or
        // GENRE falls through to the search path.
        switch (dataResourceType) {
            case TRENDING:
                url = UrlHelper.getApiV2TrendingPath(context) + uid + "?basic=false";
                break;
            case MOOD:
                url = UrlHelper.getApiV2MoodsPath(context) + uid + "?basic=false";
                break;
            case GENRE:
                url = UrlHelper.getApiV2GenresPath(context) + uid + "?basic=false";
                break;
            default:
                url = UrlHelper.getApiV2SearchPath(context) + uid + "?basic=false";
                break;
        }

        Category category = new Category(uid, name, url, lastModified, dataResourceType, image);
        category.setTotal(total);
        return category;
    }

    /**
     * Reads every field inside the try, so one missing key or any other exception leaves item null
     * and the caller gets null instead of an exception.
     */
    public static Notification ParseNotification(JSONObject notificationJsonObject) {
        if (notificationJsonObject == null)
            return null;

        Notification item = null;

        try {
            String notificationType = notificationJsonObject.getString("NotificationType");
            String title = notificationJsonObject.getString("Title");
            String message = notificationJsonObject.getString("Message");
            String actionButtonName = notificationJsonObject.getString("ActionButtonName");
            String version = notificationJsonObject.getString("Version");
            String url = notificationJsonObject.getString("Url");
            String uid = notificationJsonObject.getString("Uid");
            String lastModification = notificationJsonObject.getString("LastModification");

            item = new Notification(
                    title,
                    message,
                    url,
                    actionButtonName,
                    notificationType,
                    version,
                    uid,
                    lastModification
            );

        } catch (Exception ex) {

        }


        return item;
    }

    /**
     * Keeps one entry per array element in array order; an element that ParseNotification cannot
     * read is stored as null, while a non-object element makes getJSONObject throw.
     */
    public static List<Notification> ParseNotifications(JSONArray notificationsJsonArray) throws JSONException {

        if (notificationsJsonArray == null)
            return new ArrayList<Notification>();

        List<Notification> objectsList = new ArrayList<Notification>();
        if (notificationsJsonArray == null || notificationsJsonArray.length() <= 0)
            return objectsList;

        for (int i = 0; i < notificationsJsonArray.length(); i++) {
            JSONObject currentJson = notificationsJsonArray.getJSONObject(i);
            objectsList.add(ParseNotification(currentJson));
        }

        return objectsList;
    }

    /**
     * Always tags the result as a USER playlist; all four keys are required.
     */
    public static PlayList ParsePlayList(JSONObject playListJson) throws JSONException
    {
        if (playListJson ==  null)
            return null;

        PlayList pl = new PlayList();

        pl.setName(playListJson.getString("Name"));
        pl.setLastModified(playListJson.getString("LastModification"));
        pl.setPosition(playListJson.getInt("Position"));
        pl.setUid(playListJson.getString("Uid"));
        pl.setType(Enums.PlaylistType.USER);
        return pl;
    }

    /**
     * Flattens each element's genre tree into one list, with every top-level element taking the
     * given parentUid.
     */
    public static List<ShoutCastGenre> ParseShoutacastGenres(JSONArray subgenresJsonArray, String parentUid) throws JSONException
    {
        if (subgenresJsonArray == null)
            return new ArrayList<ShoutCastGenre>();

        List<ShoutCastGenre> objectsList = new ArrayList<ShoutCastGenre>();
        if (subgenresJsonArray == null || subgenresJsonArray.length() <= 0)
            return objectsList;

        for (int j = 0; j < subgenresJsonArray.length(); j++){
            JSONObject currentJson = subgenresJsonArray.getJSONObject(j);
            objectsList.addAll(ParseShoutcastGenre(currentJson, parentUid));
        }

        return objectsList;
    }

    /**
     * Returns the genre first and then its whole subtree depth-first; for A containing B
     * containing C, the result is A (parent parentUid), B (parent A's Uid), C (parent B's Uid).
     */
    public static List<ShoutCastGenre> ParseShoutcastGenre(JSONObject shoutcastGenreJson, String parentUid) throws JSONException
    {
        if (shoutcastGenreJson == null)
            return null;

        List<ShoutCastGenre> result = new ArrayList<ShoutCastGenre>();

        // TotalSubGenres is only read when a SubGenres array is present, so leaf genres may omit
        // it.
        boolean hasSubgenres = shoutcastGenreJson.has("SubGenres");

        ShoutCastGenre scg = new ShoutCastGenre();
        if (hasSubgenres)
            scg.setTotalSubgenres(shoutcastGenreJson.getInt("TotalSubGenres"));

        scg.setTotalLikes(shoutcastGenreJson.getLong("Likes"));
        scg.setViews(shoutcastGenreJson.getLong("Views"));
        scg.setTotalStations(shoutcastGenreJson.getLong("TotalStations"));
        scg.setName(shoutcastGenreJson.getString("Name"));
        scg.setLastModified(shoutcastGenreJson.getString("LastModification"));
        scg.setShoutcastGenreId(shoutcastGenreJson.getLong("ShoutcastGenreId"));
        scg.setUid(shoutcastGenreJson.getString("Uid"));
        scg.setShoutcastParentUid(parentUid);
        scg.setImage(shoutcastGenreJson.getString("Image"));

        result.add(scg);

        // Recursion through ParseShoutacastGenres passes this genre's Uid down, which is how each
        // child learns its parent.
        if (hasSubgenres)
        {
            JSONArray subgenresJsonArray = shoutcastGenreJson.getJSONArray("SubGenres");
            result.addAll(ParseShoutacastGenres(subgenresJsonArray, scg.getUid()));
        }

        return result;
    }

    /**
     * Expects a wrapper object with Uid, LastModification and an optional Position (defaulting to
     * 0), holding the track data in a nested "Song" object; the Uid and modification date set on
     * the result come from the wrapper, not the nested song.
     */
    public static Song ParseSong(JSONObject songImportItemJson) throws JSONException
    {
        if (songImportItemJson == null)
            return null;

        Song item = null;

        String songImportItemUid = songImportItemJson.getString("Uid");
        String songImportItemLastModifucation = songImportItemJson.getString("LastModification");

        int songPosition = 0;
        if (songImportItemJson.has("Position"))
            songPosition = songImportItemJson.getInt("Position");

        JSONObject songJson = songImportItemJson.getJSONObject("Song");

        Long songSoundCloudKey = songJson.getLong("ResourceUniqueId");
        String artiestName = songJson.getString("ArtistName");
        String songName = songJson.getString("SongName");
        String songTitle = songName;

        // With ArtistName "Artist" and SongName "Track" the title is "Artist - Track"; an empty
        // artist leaves just "Track".
        if (!artiestName.isEmpty())
            songTitle = artiestName + " - " +songName;

        int songDurationInSec = songJson.getInt("DurationInSeconds");
        String songImage = "";
        if (songJson.has("CoverUrl"))
            songImage = songJson.getString("CoverUrl");
        String songUrl = songJson.getString("SongUrl");


        String songUploaderUrl = songJson.getString("UploaderUrl");

        // Duration is converted from seconds to milliseconds as a long, e.g. 215 becomes 215000;
        // multiplying by 1000l promotes the int to long before the product is formed.
        item = new Song(
                0l,
                songSoundCloudKey,
                songTitle,
                songImage,
                songPosition,
                0l,
                songDurationInSec * 1000l,
                songUploaderUrl,
                songUrl,
                0l
        );

        item.setLastModified(songImportItemLastModifucation);
        item.setUid(songImportItemUid);

        return item;
    }

    public static List<Song> ParseSongs(JSONArray playListItemsJsonArray) throws JSONException {

        if (playListItemsJsonArray == null)
            return new ArrayList<Song>();

        List<Song> objectsList = new ArrayList<Song>();
        if (playListItemsJsonArray == null || playListItemsJsonArray.length() <= 0)
            return objectsList;

        for (int j = 0; j < playListItemsJsonArray.length(); j++) {
            JSONObject songImportItemJson = playListItemsJsonArray.getJSONObject(j);
            objectsList.add(ParseSong(songImportItemJson));
        }

        return objectsList;
    }

    /**
     * Expects an object with a "Songs" array; positions are 1-based in array order, and a
     * JSONException is reported with SendGoogleEvent, then the songs parsed so far are returned.
     */
    public static ArrayList<Song> ParseSongsResultFromApi(String result, Context context)
    {
        ArrayList<Song> songs = new ArrayList<Song>();

        // The network check comes first, so with no connection a toast is shown and an empty list
        // returned even when result already holds data.
        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return songs;
        }

        if (result == null || result.isEmpty())
            return songs; //nothing to parse

        try {

            JSONObject resultJsonObject = new JSONObject(result);
            JSONArray songsArray = resultJsonObject.getJSONArray("Songs");

            for (int index = 1; index <= songsArray.length(); index++) {
                JSONObject item = songsArray.getJSONObject(index - 1);

                // Title precedence: "Title" if present, else "SongName - ArtistName" when both
                // exist, else an empty string.
                String songTile = "";
                if (item.has("Title"))
                    songTile = item.getString("Title");
                else if (item.has("SongName") && item.has("ArtistName")) {
                    songTile = item.getString("SongName") + " - " + item.getString("ArtistName");
                }

                // songs.size() + 1 gives consecutive positions 1, 2, 3, because each song is added
                // before the next is built.
                Song song = new Song(0l,
                        item.getLong("ResourceUniqueId"),
                        songTile,
                        item.has("CoverUrl") ? item.getString("CoverUrl") : "",
                        songs.size() + 1,
                        0l,
                        item.getLong("DurationInSeconds") * 1000,
                        item.getString("UploaderUrl"),
                        item.getString("SongUrl"),
                        0l
                );
                song.setLastModified(item.getString("LastModification"));
                songs.add(song);
            }
        } catch (JSONException e) {
            Utils.SendGoogleEvent("Exception", "Parsing sound cloud results", e.getMessage(), "", context);
            e.printStackTrace();
        }

        return songs;
    }

    /**
     * Reads a top-level JSON array and keeps only elements carrying both SoundCloudKey and Index;
     * on a JSONException the keys read before it are returned.
     */
    public static ArrayList<SoundCloudKey> ParseSoundCloudKeys(String jsonStringToParse, Context context)
    {
        ArrayList<SoundCloudKey> keys = new ArrayList<SoundCloudKey>();

        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return keys;
        }

        if (jsonStringToParse == null || jsonStringToParse.isEmpty())
            return keys; //nothing to parse

        try {

            JSONArray resultJsonArray = new JSONArray(jsonStringToParse);

            for (int index = 0; index < resultJsonArray.length(); index++) {
                JSONObject item = resultJsonArray.getJSONObject(index);
                if (item.has("SoundCloudKey") && item.has("Index")) {
                    String key = item.getString("SoundCloudKey");
                    int soundCloudKeyIndex = item.getInt("Index");

                    SoundCloudKey soundCloudKey = new SoundCloudKey(key, soundCloudKeyIndex);
                    keys.add(soundCloudKey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return keys;
    }

    /**
     * Reads a top-level array of tracks, skipping unusable ones, and builds a Song for each kept
     * track with 1-based positions counted over kept tracks only.
     */
    public static ArrayList<Song> ParseSoundCloudSongs(String result, Context context) {

        ArrayList<Song> songs = new ArrayList<Song>();

        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return songs;
        }

        if (result == null || result.isEmpty())
            return songs; //nothing to parse

        try {
            JSONArray songsArray = new JSONArray(result);

            for (int index = 1; index <= songsArray.length(); index++) {
                JSONObject item = songsArray.getJSONObject(index - 1);
                // A track is skipped only when "streamable" exists and is false; a track without
                // the key stays in.
                if (item.has("streamable") && !item.getBoolean("streamable")) {
                    continue;
                }

                // A track without a user, user link, stream url or length is skipped; the opt
                // getters give null, "" or 0 for a missing key instead of ending the loop.
                if (item.optJSONObject("user") == null || item.optJSONObject("user").optString("permalink_url").isEmpty() ||
                        item.optString("stream_url").isEmpty() || item.optLong("duration") <= 0) {
                    continue;
                }

                String songName = "";

                // The "song" field wins over "title" when both exist.
                if (item.has("song"))
                    songName = item.getString("song");
                else
                    songName = item.getString("title");

                // Strips a leading run of digits, underscores, plus and minus signs, whitespace
                // and other non-word characters, so "01 - my track" becomes "my track"; since \W
                // also matches letters outside a-z, a name starting with such letters loses them
                // too.
                songName = songName.replaceAll("^[-+_\\d\\W\\s]+", "");

                // A name containing lower-case "cover" is dropped only when playback_count exists
                // and is below 10000: 5000 plays drops it, 20000 keeps it, and no count keeps it.
                if (!songName.contains("cover") ||
                        !item.has("playback_count") ||
                        item.getLong("playback_count") >= 10000) {

                    // The title is lower-cased and trimmed, a null artwork_url becomes "", and
                    // duration is passed through unconverted.
                    songs.add(new Song(
                            0l,
                            item.getLong("id"),
                            songName.toLowerCase().trim(),
                            item.has("artwork_url") && !item.isNull("artwork_url") ? item.getString("artwork_url") : "",
                            songs.size() + 1,
                            -3l,
                            item.getLong("duration"),
                            item.getJSONObject("user").getString("permalink_url"),
                            item.getString("permalink_url"),
                            item.has("playback_count") ? item.getLong("playback_count") : 0));
                }
            }

        } catch (JSONException e) {
            Utils.SendGoogleEvent("Exception", "Parsing sound cloud results", e.getMessage(), "", context);
            e.printStackTrace();
        }


        return songs;
    }

    /**
     * Reads the API's station layout; the keys "ShoutcstId" and "UID" must match exactly as
     * spelled here, and every key read is required.
     */
    public static ShoutcastStation ParseStation(JSONObject shoutcastStationJson, int position) throws JSONException {
        if (shoutcastStationJson == null)
            return null;

        ShoutcastStation item = new ShoutcastStation();
        item.setName(shoutcastStationJson.getString("Name"));
        item.setLastModified(shoutcastStationJson.getString("LastModification"));
        item.setShoutcastId(shoutcastStationJson.getLong("ShoutcstId"));
        item.setUid(shoutcastStationJson.getString("UID"));
        item.setBitRate(shoutcastStationJson.getInt("BitRate"));
        item.setListeners(shoutcastStationJson.getInt("Listeners"));
        item.setMediaType(shoutcastStationJson.getString("MediaType"));
        item.setLikes(shoutcastStationJson.getLong("Likes"));
        item.setViews(shoutcastStationJson.getLong("Views"));
        item.setSources(shoutcastStationJson.getString("Sources"));

        // A non-empty Image is a path appended to the API root from DataHolder.getAppContext(); an
        // empty one stays "".
        if (!shoutcastStationJson.getString("Image").isEmpty())
            item.setImage(UrlHelper.getApiRoot(DataHolder.getAppContext()) + shoutcastStationJson.getString("Image"));
        else
            item.setImage("");

        item.setPosition(position);

        return item;
    }

    /**
     * Reads the short-keyed station layout (br, lc, mt, name, id as required keys; logo and ct
     * optional, defaulting to ""); Sources is always set to "".
     */
    public static ShoutcastStation ParseStationFromShoutcast(JSONObject shoutcastStationJson, int position) throws JSONException {
        if (shoutcastStationJson == null)
            return null;

        ShoutcastStation item = new ShoutcastStation();
        item.setBitRate(shoutcastStationJson.getInt("br"));
        item.setListeners(shoutcastStationJson.getInt("lc"));
        item.setMediaType(shoutcastStationJson.getString("mt"));
        item.setName(shoutcastStationJson.getString("name"));
        item.setShoutcastId(shoutcastStationJson.getLong("id"));

        // Likes and views are random whole numbers from 0 to 149, and the Uid is a fresh random
        // UUID, so parsing the same station twice gives two different Uids.
        item.setLikes((long)(Math.random() * 150));
        item.setViews((long)(Math.random() * 150));
        item.setUid(UUID.randomUUID().toString());
        item.setPosition(position);

        if (shoutcastStationJson.has("logo"))
            item.setImage(shoutcastStationJson.getString("logo"));
        else
            item.setImage("");

        if (shoutcastStationJson.has("ct"))
            item.setCurrentlyPlayed(shoutcastStationJson.getString("ct"));
        else
            item.setCurrentlyPlayed("");

        item.setSources("");
        return item;
    }

    /**
     * Position is the 1-based array index, so the first station gets 1.
     */
    public static List<ShoutcastStation> ParseStations(JSONArray shoutcastStationsJsonArray) throws JSONException {
        if (shoutcastStationsJsonArray == null)
            return new ArrayList<ShoutcastStation>();

        List<ShoutcastStation> objectsList = new ArrayList<ShoutcastStation>();
        if (shoutcastStationsJsonArray == null || shoutcastStationsJsonArray.length() <= 0)
            return objectsList;

        for (int i = 0; i < shoutcastStationsJsonArray.length(); i++){
            JSONObject currentJson = shoutcastStationsJsonArray.getJSONObject(i);
            objectsList.add(ParseStation(currentJson, i + 1));
        }

        return objectsList;
    }

    /**
     * Same walk as ParseStations, but each element goes through the short-keyed parser; positions
     * are again the 1-based index.
     */
    public static List<ShoutcastStation> ParseStationsFromShoutcast(JSONArray shoutcastStationsJsonArray) throws JSONException {

        if (shoutcastStationsJsonArray == null)
            return new ArrayList<ShoutcastStation>();

        List<ShoutcastStation> objectsList = new ArrayList<ShoutcastStation>();
        if (shoutcastStationsJsonArray == null || shoutcastStationsJsonArray.length() <= 0)
            return objectsList;

        for (int i = 0; i < shoutcastStationsJsonArray.length(); i++){

            JSONObject currentJson = shoutcastStationsJsonArray.getJSONObject(i);
            objectsList.add(ParseStationFromShoutcast(currentJson, i + 1));
        }

        return objectsList;
    }

    /**
     * Builds a SystemPlayList plus an attached PlayList that shares its name, uid and cleaned
     * modification date, marked NEW and SYSTEM at the given position.
     */
    public static SystemPlayList ParseSystemPlaylist(JSONObject systemPlaylistJson, int position) throws JSONException {

        if (systemPlaylistJson == null)
            return null;

        SystemPlayList item = null;

        String name = systemPlaylistJson.getString("Name");
        String uid =  systemPlaylistJson.getString("Uid");
        Long totalSongsInPlaylist =  systemPlaylistJson.getLong("Total");
        int likes = systemPlaylistJson.getInt("Likes");
        Long totalDuration =  systemPlaylistJson.getLong("TotalDuration");
        // Same cleanup as in ParseCategory: only digits, '-' and '?' survive.
        String lastModification =  systemPlaylistJson.getString("LastModification").replaceAll("[^-?0-9]+", "");
        String imageUrl =  systemPlaylistJson.getString("Image");
        long viewsCount = systemPlaylistJson.getLong("Views");

        item = new SystemPlayList(name, uid, lastModification, likes, viewsCount, imageUrl, "", totalDuration, totalSongsInPlaylist);

        PlayList pl = new PlayList();
        pl.setName(name);
        pl.setLastModified(lastModification);
        pl.setPosition(position);
        pl.setUid(uid);
        pl.setStatus(Enums.EntityStatus.NEW);
        pl.setType(Enums.PlaylistType.SYSTEM);

        item.setPlayList(pl);

        return item;
    }

    /**
     * Positions passed to ParseSystemPlaylist are i + 1, so they start at 1.
     */
    public static List<SystemPlayList> ParseSystemPlaylists(JSONArray systemPlaylistArray) throws JSONException {
        if (systemPlaylistArray == null)
            return new ArrayList<SystemPlayList>();

        List<SystemPlayList> objectsList = new ArrayList<SystemPlayList>();

        if (systemPlaylistArray == null || systemPlaylistArray.length() <= 0)
            return objectsList;

        for (int i = 0; i < systemPlaylistArray.length(); i++) {
            JSONObject currentJson = systemPlaylistArray.getJSONObject(i);
            objectsList.add(ParseSystemPlaylist(currentJson, i + 1));
        }

        return objectsList;
    }

    /**
     * Search-result variant reading Title and TotalSongs instead of Name and Total, with an empty
     * modification date; any JSONException is caught and null is returned instead.
     */
    public static SystemPlayList ParseSystemSearchPlaylist(JSONObject systemPlaylistJson, int position) {

        if (systemPlaylistJson == null)
            return null;

        SystemPlayList item = null;

        try {
            String name = systemPlaylistJson.getString("Title");
            String uid = systemPlaylistJson.getString("Uid");
            Long totalSongsInPlaylist = systemPlaylistJson.getLong("TotalSongs");
            int likes = systemPlaylistJson.getInt("Likes");
            Long totalDuration = systemPlaylistJson.getLong("TotalDuration");
            String imageUrl = systemPlaylistJson.getString("Image");
            long viewsCount = systemPlaylistJson.getLong("Views");
            String categoryUid = systemPlaylistJson.getString("CategoryUid");

            Category.GetCategoryByUid(categoryUid);
            item = new SystemPlayList(name, uid, "", likes, viewsCount, imageUrl, "", totalDuration, totalSongsInPlaylist);

            PlayList pl = new PlayList();
            pl.setName(name);
            pl.setLastModified("");
            pl.setPosition(position);
            pl.setUid(uid);
            pl.setStatus(Enums.EntityStatus.NEW);
            pl.setType(Enums.PlaylistType.SYSTEM);

            item.setPlayList(pl);
        } catch (JSONException e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }

    /**
     * Overload for the array form: one entry per element in order, where an element that fails to
     * parse is stored as null, and positions start at 1.
     */
    public static List<SystemPlayList> ParseSystemSearchPlaylist(JSONArray systemSearchPlaylistsJsonArray) throws JSONException {


        if (systemSearchPlaylistsJsonArray == null)
            return new ArrayList<SystemPlayList>();

        List<SystemPlayList> objectsList = new ArrayList<SystemPlayList>();

        if (systemSearchPlaylistsJsonArray == null || systemSearchPlaylistsJsonArray.length() <= 0)
            return objectsList;

        for (int i = 0; i < systemSearchPlaylistsJsonArray.length(); i++) {
            JSONObject currentJson = systemSearchPlaylistsJsonArray.getJSONObject(i);
            objectsList.add(ParseSystemSearchPlaylist(currentJson, i + 1));
        }

        return objectsList;
    }
}
