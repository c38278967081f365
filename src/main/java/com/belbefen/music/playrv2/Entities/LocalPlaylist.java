/*
 * Reads and edits the device's MediaStore audio playlists. Static methods query the external
 * playlist and media tables through the app-wide ContentResolver held by DataHolder and turn each
 * cursor row into a LocalPlaylist or Song. Instance methods work on the members of one playlist,
 * and every member query builds its URI from playlistId, so that id must be set before calling
 * AddSong, GetSongs, GetTotalSongsCounter, RemoveSong or isExist. AddSong and StartPlayPlaylist
 * also update the shared PlayListData in DataHolder. Removal that renumbers positions in the
 * playing list is handed to LocalSong.
 */
package com.belbefen.music.playrv2.Entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.orm.SugarRecord;
import com.belbefen.music.playrv2.AppData.DataHolder;
import com.belbefen.music.playrv2.Common.TimeUtils;

import java.util.ArrayList;
import java.util.Random;

public class LocalPlaylist extends SugarRecord {

    private String name;
    /**
     * MediaStore _ID of the playlist; every members URI in this class is built from it.
     */
    private Long playlistId;
    /**
     * Member count cached when the playlist is loaded; RemoveSong lowers it by one, while AddSong
     * leaves it unchanged.
     */
    private int totalSongs;
    private String artist;
    /**
     * Raw DATE_ADDED column text, set only by GetListOfLocalPlayLists.
     */
    private String dateAdded;
    private String art;

    /**
     * Case-insensitive linear search over a freshly loaded list, which is ordered newest first, so
     * the newest playlist wins among duplicate names. Returns null when nothing matches. Any
     * exception during the scan, such as a null name argument, is caught and also yields null.
     */
    public static LocalPlaylist FindByName(String name) {
        try {
            for (LocalPlaylist playlist : GetListOfLocalPlayLists()) {
                if (playlist.getName().toLowerCase().equals(name.toLowerCase())) {
                    return playlist;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * Has no try/catch, so a null name throws to the caller. With a null id, equals(null) is false
     * for every playlist, so no playlist is skipped and the method behaves like FindByName.
     */
    public static LocalPlaylist FindByNameButNoThis(String name, Long id) {

        for (LocalPlaylist playlist : GetListOfLocalPlayLists()) {
            // Unlike FindByName, the playlist with the given id itself is passed over.
            if (playlist.getName().toLowerCase().equals(name.toLowerCase()) && !playlist.getPlaylistId().equals(id)) {
                return playlist;
            }
        }

        return null;
    }


    /**
     * Loads every playlist, newest DATE_ADDED first. A null cursor gives an empty list.
     */
    public static ArrayList<LocalPlaylist> GetListOfLocalPlayLists() {
        final ArrayList<LocalPlaylist> list = new ArrayList<>();
        final String[] projection = new String[]{
                "*"
        };
        final Uri contentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = DataHolder.getAppContext().getContentResolver();
        String order = MediaStore.Audio.Playlists.DATE_ADDED;
        Cursor cursor = resolver.query(contentUri, projection, null, null, order + " desc");
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                String dateAdd = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED));
                LocalPlaylist playlist = new LocalPlaylist();
                playlist.setPlaylistId(id);
                playlist.setName(name);
                // Runs one count query per row, so N playlists cost N+1 queries.
                playlist.setTotalSongs(playlist.GetTotalSongsCounter(resolver));
                playlist.setDateAdded(dateAdd);
                list.add(playlist);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns all music rows with a non-empty title, sorted by TITLE_KEY, keeping only paths
     * ending in ".mp3". Any exception is logged and the songs read so far are returned. The
     * finally block closes the cursor on every path.
     */
    public static ArrayList<Song> GetListOfSongs() {
        Cursor cursor = null;
        final ArrayList<Song> list = new ArrayList<>();
        try {
            final Uri contentUri;
            final String[] projection;
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media._ID
            };

            final ContentResolver resolver = DataHolder.getAppContext().getContentResolver();
            cursor = resolver.query(contentUri, projection, MediaStore.Audio.Media.IS_MUSIC + " = 1 AND " + MediaStore.Audio.Media.TITLE + " != ''", null, MediaStore.Audio.Media.TITLE_KEY);

            if (cursor == null) {
                // nothing
            } else if (!cursor.moveToFirst()) {
                // nothing
            } else {
                // Positions are 1-based and advance only for kept songs: rows a.mp3, b.flac, c.mp3
                // give a position 1 and c position 2.
                int position = 1;
                while (!cursor.isAfterLast()) {

                    Song song = new Song();
                    // The numeric indexes follow the projection order: 7 is _ID, 4 is DURATION, 1
                    // is ARTIST, 2 is DATA and 6 is ALBUM_ID.
                    song.setId(cursor.getLong(7));
                    song.setTitle(cursor.getString(0));
                    song.setDuration(cursor.getLong(4));
                    song.setArtist(cursor.getString(1));
                    song.setPath(cursor.getString(2));
                    song.setPosition(position);
                    song.setPlayListId(-3L);
                    song.setAlbumId(cursor.getLong(6));
                    song.setLocalType();
                    // The suffix test is case-sensitive, so a path ending in ".MP3" is dropped.
                    if (song.getPath() != null && song.getPath().endsWith(".mp3")) {
                        list.add(song);

                        position++;
                    }
                    cursor.moveToNext();
                }

            }

        } catch (Exception ex) {
            Log.e("Media", ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return list;
    }

    /**
     * Returns null when the cursor is null or has no row. Unlike GetListOfLocalPlayLists, it does
     * not fill dateAdded.
     */
    public static LocalPlaylist GetPlaylistById(Long id) {
        LocalPlaylist result = null;
        final String[] projection = new String[]{
                "*"
        };
        final Uri contentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = DataHolder.getAppContext().getContentResolver();
        String selection = MediaStore.Audio.Playlists._ID + " = " + id;
        Cursor cursor = resolver.query(contentUri, projection, selection, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                Long _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                LocalPlaylist playlist = new LocalPlaylist();
                playlist.setPlaylistId(_id);
                playlist.setName(name);
                playlist.setTotalSongs(playlist.GetTotalSongsCounter(resolver));
                result = playlist;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Reads the members of one playlist in localized title order, with positions numbered from 1
     * in that order rather than by PLAY_ORDER. Errors are logged and the partial list is returned.
     */
    public static ArrayList<Song> GetSongsByPlaylistId(long id) {
        Cursor cursor = null;
        final ArrayList<Song> list = new ArrayList<>();
        try {
            final Uri contentUri;
            final String[] projection;
            contentUri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
            projection = new String[]{
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID
            };

            final ContentResolver resolver = DataHolder.getAppContext().getContentResolver();
            cursor = resolver.query(contentUri, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0 ", null, MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");

            if (cursor == null) {
                // nothing
            } else if (!cursor.moveToFirst()) {
                // nothing
            } else {
                int position = 1;
                while (!cursor.isAfterLast()) {

                    Song song = new Song();
                    // Index 7 is AUDIO_ID, so the song id is the media id, which is what
                    // RemoveSong and isExist match on.
                    song.setId(cursor.getLong(7));
                    // Index 3 is DISPLAY_NAME, not TITLE, so "track.mp3" becomes "track".
                    song.setTitle(cursor.getString(3).replace(".mp3", ""));
                    song.setDuration(cursor.getLong(4));
                    song.setArtist(cursor.getString(1));
                    song.setPath(cursor.getString(2));
                    song.setPosition(position);
                    song.setAlbumId(cursor.getLong(6));
                    song.setLocalType();
                    song.setPlayListId(id);

                    list.add(song);

                    position++;
                    cursor.moveToNext();
                }

            }

        } catch (Exception ex) {
            Log.e("Media", ex.toString());
        } finally {


            if (cursor != null) {
                cursor.close();
            }
        }


        return list;
    }

    /**
     * Sums the durations in milliseconds; an empty list formats a total of 0.
     */
    public static String GetTotalDurationString(ArrayList<Song> songs) {
        long totalMillisInPlaylist = 0;

        for (Song song : songs) {
            totalMillisInPlaylist += song.getDuration();
        }

        return TimeUtils.millisToNumbersStrung(totalMillisInPlaylist);
    }

    public void AddSong(Song song, Context context) {
        final ContentResolver resolver = context.getContentResolver();
        final int count = GetTotalSongsCounter(resolver);
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", getPlaylistId());
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, Integer.valueOf(count + 1));
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.getId());
        resolver.insert(uri, values);
        resolver.notifyChange(Uri.parse("content://media"), null);
        // we need to refresh the playerinfo in case its this opened playlist
        if (DataHolder.getPlayListData() != null)
            if (DataHolder.getPlayListData().getName().equals(getName()))
                DataHolder.getPlayListData().setTracks(GetSongsByPlaylistId(getPlaylistId()));
    }

    public ArrayList<Song> GetSongs() {
        return GetSongsByPlaylistId(getPlaylistId());
    }

    /**
     * A count(*) projection yields a single row with a single column holding the member count.
     */
    public int GetTotalSongsCounter(ContentResolver resolver) {
        int totalSong;
        String[] projection = new String[]{"count(*)"};


        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", getPlaylistId());
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        cursor.moveToFirst();
        totalSong = cursor.getInt(0);
        cursor.close();
        return totalSong;
    }

    /**
     * Deletes every member row whose AUDIO_ID equals the song id, so a track listed twice loses
     * both entries. The cached totalSongs still drops by exactly one.
     */
    public void RemoveSong(Song song, Context context) {
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", getPlaylistId()), MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + song.getId(), null);
        resolver.notifyChange(Uri.parse("content://media"), null);
        setTotalSongs(getTotalSongs() - 1);
    }

    /**
     * Matches by path against a fresh member list and hands the first match, whose id is its
     * AUDIO_ID, to LocalSong for deletion and renumbering.
     */
    public void RemoveSongAndUpdatePositions(Song song, Context context) {
        for (Song s : this.GetSongs()) {
            if (s.getPath().equals(song.getPath())) {
                LocalSong.DeleteAndUpdatePosition(s, this.getPlaylistId(), context);
                break;
            }
        }
    }

    /**
     * Does nothing without a music service or when the playlist is empty. Otherwise it replaces
     * the shared PlayListData and starts at index 0, or at a random index when shuffling.
     */
    public void StartPlayPlaylist(boolean shuffle) {
        if (DataHolder.getMusicService() != null) {
            ArrayList<Song> tracks = this.GetSongs();

            if (tracks != null && tracks.size() != 0) {
                // configure activity data
                DataHolder.setPlayListData(new PlayListData(tracks, this.getName(), this.getPlaylistId()));

                // play
                if (!shuffle) {
                    DataHolder.getMusicService().SongPicked(0);
                } else {
                    int songIndex = 0;
                    int trackSize = tracks.size();
                    if (trackSize > 0) {
                        Random rand = new Random();
                        songIndex = rand.nextInt(trackSize);
                    }

                    // If the random pick is the track already playing and there is more than one
                    // track, the method recurses, which reloads the songs and rebuilds
                    // PlayListData. For example, with 3 tracks and index 1 playing, a roll of 1
                    // retries and a roll of 2 plays index 2. A single track is played even if it
                    // is the current one.
                    if (DataHolder.getCurrentlyPlayed() != null && trackSize > 1 && tracks.get(songIndex).getPath().equals(DataHolder.getCurrentlyPlayed().getPath())) {
                        StartPlayPlaylist(true);
                    } else {
                        DataHolder.getMusicService().SongPicked(songIndex);
                    }
                }
            }
        }
    }

    /**
     * True when the playlist holds a music member whose AUDIO_ID equals track.getId(), so the
     * track must carry its media id. A null cursor gives false.
     */
    public boolean isExist(Song track, Context context) {
        boolean result = false;
        String selection;

        final String[] projection = new String[]{
                MediaStore.Audio.Playlists.Members.AUDIO_ID
        };

        selection = MediaStore.Audio.Playlists.Members.IS_MUSIC + " != 0 and " + MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + track.getId();
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", this.getPlaylistId());

        final ContentResolver resolver = DataHolder.getAppContext().getContentResolver();
        // The cursor is only used to test for rows.
        Cursor cursor = resolver.query(uri, projection, selection, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            result = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public String getArt() {
        return art;
    }

    public void setArt(String art) {
        this.art = art;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(Long playlistId) {
        this.playlistId = playlistId;
    }

    public int getTotalSongs() {
        return totalSongs;
    }

    public void setTotalSongs(int totalSongs) {
        this.totalSongs = totalSongs;
    }
}
