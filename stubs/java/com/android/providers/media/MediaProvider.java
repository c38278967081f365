// Stand-in for Android's media provider (authority "media"): audio media, playlists and playlist members in an in-memory SQLite db, holding only what is inserted.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaProvider extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, PLAYLISTS = 3, PLAYLIST_ID = 4, MEMBERS = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper open an in-memory database, so every row is lost when
        // the process ends. Android's media provider keeps its database on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title_key TEXT, artist TEXT, album TEXT, album_id INTEGER DEFAULT 0, _data TEXT, _display_name TEXT, duration INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1, mime_type TEXT, date_added INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id, m.play_order AS play_order, a.title AS title, a.title_key AS title_key, a.artist AS artist, a.album AS album, a.album_id AS album_id, a._data AS _data, a._display_name AS _display_name, a.duration AS duration, a.is_music AS is_music FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The members of playlist N: its id joins the caller's selection as a parameter. */
    private static String withId(String column, String selection) {
        return column + " = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] withIdArg(Uri uri, int segment, String[] selectionArgs) {
        String id = uri.getPathSegments().get(segment);
        if (selectionArgs == null) {
            return new String[]{id};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Android's own provider registers the LOCALIZED collation; a plain SQLite may not have it.
        if (sortOrder != null) {
            sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
        }
        Cursor cursor;
        // Only audio, playlist and playlist-member URIs match here, and any other media URI, such
        // as images or video, gives null. Android's media provider serves those URIs.
        switch (MATCHER.match(uri)) {
            case AUDIO:
                cursor = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case AUDIO_ID:
                cursor = db.query("audio", projection, withId("_id", selection), withIdArg(uri, 3, selectionArgs), null, null, sortOrder);
                break;
            case PLAYLISTS:
                cursor = db.query("playlists", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case PLAYLIST_ID:
                cursor = db.query("playlists", projection, withId("_id", selection), withIdArg(uri, 3, selectionArgs), null, null, sortOrder);
                break;
            case MEMBERS:
                cursor = db.query("members", projection, withId("playlist_id", selection), withIdArg(uri, 3, selectionArgs), null, null, sortOrder);
                break;
            default:
                return null;
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        long id;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                String title = row.getAsString("title");
                if (title != null && !row.containsKey("title_key")) {
                    row.put("title_key", title.toLowerCase());
                }
                if (!row.containsKey("date_added")) {
                    row.put("date_added", now);
                }
                id = db.insert("audio", null, row);
                break;
            case PLAYLISTS:
                if (!row.containsKey("date_added")) {
                    row.put("date_added", now);
                }
                row.put("date_modified", now);
                id = db.insert("playlists", null, row);
                break;
            case MEMBERS:
                row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("audio_playlists_map", null, row);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = db.update("audio", values, selection, selectionArgs);
                break;
            case AUDIO_ID:
                count = db.update("audio", values, withId("_id", selection), withIdArg(uri, 3, selectionArgs));
                break;
            case PLAYLISTS:
                count = db.update("playlists", values, selection, selectionArgs);
                break;
            case PLAYLIST_ID:
                count = db.update("playlists", values, withId("_id", selection), withIdArg(uri, 3, selectionArgs));
                break;
            case MEMBERS:
                count = db.update("audio_playlists_map", values, withId("playlist_id", selection), withIdArg(uri, 3, selectionArgs));
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
            case AUDIO_ID:
                String audioWhere = MATCHER.match(uri) == AUDIO ? selection : withId("_id", selection);
                String[] audioArgs = MATCHER.match(uri) == AUDIO ? selectionArgs : withIdArg(uri, 3, selectionArgs);
                db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id IN (SELECT _id FROM audio" + (audioWhere == null ? "" : " WHERE " + audioWhere) + ")", audioArgs == null ? new String[0] : audioArgs);
                count = db.delete("audio", audioWhere, audioArgs);
                break;
            case PLAYLISTS:
            case PLAYLIST_ID:
                String where = MATCHER.match(uri) == PLAYLISTS ? selection : withId("_id", selection);
                String[] args = MATCHER.match(uri) == PLAYLISTS ? selectionArgs : withIdArg(uri, 3, selectionArgs);
                db.execSQL("DELETE FROM audio_playlists_map WHERE playlist_id IN (SELECT _id FROM playlists" + (where == null ? "" : " WHERE " + where) + ")", args == null ? new String[0] : args);
                count = db.delete("playlists", where, args);
                break;
            case MEMBERS:
                // The members' selection names the view's columns (audio_id, play_order).
                count = db.delete("audio_playlists_map", withId("playlist_id", selection), withIdArg(uri, 3, selectionArgs));
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, where Android's media provider returns the MIME type
        // of the audio or playlist rows.
        return null;
    }
}
