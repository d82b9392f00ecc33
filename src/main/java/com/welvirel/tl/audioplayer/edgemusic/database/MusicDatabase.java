/*
 * SplashActivity fills the library table through rebuildLibrary, and the list queries join it with
 * stats by the media store id. The queue table is only ever written and read whole, by saveSongs
 * and getSongs. Every song query goes through songs(), which reads six columns by position, so
 * each SELECT must list them in SONG_COLUMNS order. Statistics live apart from the library, so a
 * rebuild that empties and refills library keeps favourites and play counts.
 */
package com.welvirel.tl.audioplayer.edgemusic.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import com.welvirel.tl.audioplayer.edgemusic.models.Song;

import java.util.ArrayList;

/**
 * The app's own database: the library (the media store's music rows that pass the scan
 * condition), each song's favourite flag and play statistics, and the player's saved queue.
 */
public class MusicDatabase extends SQLiteOpenHelper {
    /**
     * Order matters: songs() reads id, title, artist, album id, path and duration by index 0 to 5.
     * _id is qualified because the statistics queries join stats, which has its own _id.
     */
    private static final String SONG_COLUMNS = "library._id, title, artist, album_id, path, duration";

    private final Context context;

    public MusicDatabase(Context context) {
        super(context, "music.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE library (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " album_id INTEGER, path TEXT, duration INTEGER, genre TEXT, date_added INTEGER)");
        // One row per song that was ever marked or played, keyed by the media store id. Rows are
        // made on demand by INSERT OR IGNORE; a song without a row counts as not favourite and
        // never played.
        db.execSQL("CREATE TABLE stats (_id INTEGER PRIMARY KEY, favorite INTEGER NOT NULL DEFAULT 0,"
                + " play_count INTEGER NOT NULL DEFAULT 0, last_played INTEGER NOT NULL DEFAULT 0)");
        // position keeps the queue's order. The queue holds its own copy of each song, so it can
        // be read back without the library.
        db.execSQL("CREATE TABLE queue (position INTEGER PRIMARY KEY, _id INTEGER, title TEXT, artist TEXT,"
                + " album_id INTEGER, path TEXT, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads the media store's music again, keeping the songs at least minSeconds long, and makes
     * it the library.
     */
    public void rebuildLibrary(int minSeconds) {
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.AudioColumns.GENRE,
                MediaStore.Audio.Media.DATE_ADDED};
        // The minimum goes in as milliseconds, the unit of the DURATION column: 60 seconds becomes
        // "60000". The multiplication is done as a long, so a large setting cannot overflow.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DURATION + " >= ?",
                new String[]{String.valueOf(minSeconds * 1000L)}, null);
        SQLiteDatabase db = getWritableDatabase();
        // The delete and all inserts commit together; if anything throws, the transaction rolls
        // back and the previous library stays.
        db.beginTransaction();
        try {
            db.delete("library", null, null);
            String[] columns = {"_id", "title", "artist", "album", "album_id", "path", "duration", "genre", "date_added"};
            // A null cursor skips the loop but still commits, which leaves the library empty.
            while (cursor != null && cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                for (int i = 0; i < columns.length; i++)
                    values.put(columns[i], cursor.getString(i));
                db.insert("library", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }
    }

    /** The library by title. */
    public ArrayList<Song> getLibrarySongs() {
        return songs("SELECT " + SONG_COLUMNS + " FROM library ORDER BY title COLLATE NOCASE", null);
    }

    /** The library, newest first. */
    public ArrayList<Song> getRecentlyAdded() {
        // Songs added in the same second put the higher id first.
        return songs("SELECT " + SONG_COLUMNS + " FROM library ORDER BY date_added DESC, _id DESC", null);
    }

    public ArrayList<Song> getFavorites() {
        // The join drops songs that have no stats row; a song removed by a rebuild drops out too,
        // though its stats row stays.
        return songs("SELECT " + SONG_COLUMNS + " FROM library JOIN stats USING (_id)"
                + " WHERE favorite = 1 ORDER BY title COLLATE NOCASE", null);
    }

    /** The songs played at least once, the most played first. */
    public ArrayList<Song> getTopPlayed() {
        return songs("SELECT " + SONG_COLUMNS + " FROM library JOIN stats USING (_id)"
                + " WHERE play_count > 0 ORDER BY play_count DESC, last_played DESC", null);
    }

    /** The songs played at least once, the last played first. */
    public ArrayList<Song> getRecentlyPlayed() {
        return songs("SELECT " + SONG_COLUMNS + " FROM library JOIN stats USING (_id)"
                + " WHERE last_played > 0 ORDER BY last_played DESC", null);
    }

    /** The library's songs whose column (album_id, artist or genre) holds value, by title. */
    public ArrayList<Song> getSongsBy(String column, String value) {
        // column goes into the SQL text as given, so it must be one of the library's column names;
        // only value is bound as a parameter.
        return songs("SELECT " + SONG_COLUMNS + " FROM library WHERE " + column + " = ? ORDER BY title COLLATE NOCASE",
                new String[]{value});
    }

    /** The artists with their album and song counts; orderBy is a column name plus " ASC" or " DESC". */
    public Cursor getArtists(String orderBy) {
        // MIN(_id) gives each group row an _id column, as Android's cursor adapters require. All
        // songs with a null artist form one group. The caller owns the cursor and must close it.
        return getReadableDatabase().query("library", new String[]{"MIN(_id) AS _id", "artist AS artistName",
                "COUNT(DISTINCT album_id) AS noOfAlbumsByArtist", "COUNT(*) AS noOfTracksByArtist"},
                null, null, "artist", null, orderBy);
    }

    /** The genres with their album counts; orderBy is a column name plus " ASC" or " DESC". */
    public Cursor getGenres(String orderBy) {
        return getReadableDatabase().query("library", new String[]{"MIN(_id) AS _id", "genre AS genreName",
                "COUNT(DISTINCT album_id) AS noOfAlbumsInGenre"},
                "genre IS NOT NULL AND genre != ''", null, "genre", null, orderBy);
    }

    public boolean isFavorite(long id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT favorite FROM stats WHERE _id = ?",
                new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    public void toggleFavorite(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO stats (_id) VALUES (?)", new Object[]{song.id});
        // 1 - favorite flips 0 to 1 and 1 to 0. The row made just before starts at 0, so the first
        // toggle marks the song.
        db.execSQL("UPDATE stats SET favorite = 1 - favorite WHERE _id = ?", new Object[]{song.id});
    }

    /** Counts a play of the song; its play time is later than every earlier one even when the clock has not moved. */
    public void recordPlay(Song song) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO stats (_id) VALUES (?)", new Object[]{song.id});
        // The subquery takes the latest play time of any song plus one. If another song was
        // stamped 5000 and the clock still reads 5000, this one gets 5001, so getRecentlyPlayed
        // orders them correctly.
        db.execSQL("UPDATE stats SET play_count = play_count + 1,"
                        + " last_played = MAX(?, (SELECT MAX(last_played) + 1 FROM stats)) WHERE _id = ?",
                new Object[]{System.currentTimeMillis(), song.id});
    }

    /** Saves the player's queue, replacing the one saved before. */
    public void saveSongs(ArrayList<Song> songs) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("queue", null, null);
            // Positions run from 0 in list order; an empty list leaves the saved queue empty.
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                ContentValues values = new ContentValues();
                values.put("position", i);
                values.put("_id", song.id);
                values.put("title", song.title);
                values.put("artist", song.artist);
                values.put("album_id", song.albumId);
                values.put("path", song.path);
                values.put("duration", song.duration);
                db.insert("queue", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The player's saved queue. */
    public ArrayList<Song> getSongs() {
        return songs("SELECT _id, title, artist, album_id, path, duration FROM queue ORDER BY position", null);
    }

    private ArrayList<Song> songs(String sql, String[] args) {
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext())
                songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getString(4), cursor.getInt(5)));
        } finally {
            cursor.close();
        }
        return songs;
    }
}
