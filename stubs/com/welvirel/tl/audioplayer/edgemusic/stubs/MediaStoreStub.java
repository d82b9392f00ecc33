/*
 * Each call turns its URI into a Target, a table or view plus a row clause that any caller
 * selection is ANDed onto, and runs on the SQLite helper created in onCreate.
 */
package com.welvirel.tl.audioplayer.edgemusic.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stands in for Android's media store, the device's "media" content provider, which the host
 * (Robolectric) lacks. An in-memory SQLite database answers the app's queries and inserts on any
 * volume: audio rows (audio/media), albums derived from them (audio/albums), playlists
 * (audio/playlists) and their members with the member's audio columns
 * (audio/playlists/#/members). Main code never sets it up: tests and the start example call
 * Robolectric.setupContentProvider(MediaStoreStub.class, "media") and insert songs with the
 * content resolver.
 */
public class MediaStoreStub extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, PLAYLISTS = 5,
            PLAYLIST_ID = 6, MEMBERS = 7, MEMBER_ID = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", MEMBER_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name keeps the database in memory, so each provider that is set up
        // starts empty, unlike the device's store, which persists.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                        + " album TEXT, album_id INTEGER, duration INTEGER, genre TEXT, year INTEGER,"
                        + " date_added INTEGER, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1, mime_type TEXT, _size INTEGER)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER)");
                db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                        + " play_order INTEGER)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, MAX(artist) AS artist,"
                        + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, LOWER(album) AS album_key"
                        + " FROM audio WHERE is_music != 0 GROUP BY album_id");
                db.execSQL("CREATE VIEW playlist_members AS SELECT members._id AS _id, playlist_id, audio_id, play_order,"
                        + " _data, title, artist, album, album_id, duration, genre, year, date_added, is_music, mime_type, _size"
                        + " FROM members JOIN audio ON audio._id = members.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table (for reads or writes) and the row clause that a URI names. */
    private static class Target {
        String table;
        String where = "1";
        String[] args = new String[0];

        Target(Uri uri, boolean write) {
            int match = MATCHER.match(uri);
            switch (match) {
                case AUDIO: case AUDIO_ID: table = "audio"; break;
                case ALBUMS: case ALBUM_ID: table = "albums"; break;
                case PLAYLISTS: case PLAYLIST_ID: table = "playlists"; break;
                case MEMBERS: case MEMBER_ID:
                    table = write ? "members" : "playlist_members";
                    where = "playlist_id = ?";
                    args = new String[]{uri.getPathSegments().get(3)};
                    break;
                default: throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (match == AUDIO_ID || match == ALBUM_ID || match == PLAYLIST_ID || match == MEMBER_ID) {
                where += " AND _id = ?";
                args = DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()});
            }
        }

        String where(String selection) {
            return selection == null ? where : where + " AND (" + selection + ")";
        }

        String[] args(String[] selectionArgs) {
            return selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = new Target(uri, false);
        return helper.getReadableDatabase().query(target.table, projection, target.where(selection),
                target.args(selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        Target target = new Target(uri, true);
        if (!row.containsKey("date_added") && !target.table.equals("members"))
            row.put("date_added", System.currentTimeMillis() / 1000);
        if (target.table.equals("audio") && !row.containsKey("album_id")) {
            // The album's id: that of the album's earlier songs, else a new one.
            row.put("album_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT album_id FROM audio WHERE album = ?),"
                    + " (SELECT IFNULL(MAX(album_id), 0) + 1 FROM audio))", new String[]{String.valueOf(row.get("album"))}));
        } else if (target.table.equals("members")) {
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else if (target.table.equals("albums")) {
            throw new IllegalArgumentException("Albums are read-only: " + uri);
        }
        long id = db.insert(target.table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = new Target(uri, true);
        return helper.getWritableDatabase().update(target.table, values, target.where(selection), target.args(selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = new Target(uri, true);
        // Deletes rows only, and the media file stays on disk, whereas Android's media provider
        // also removes the file of a deleted media row.
        return helper.getWritableDatabase().delete(target.table, target.where(selection), target.args(selectionArgs));
    }

    /** Not asked for by the app. */
    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas Android's media provider answers with MIME types for
        // its media URIs.
        return null;
    }
}
