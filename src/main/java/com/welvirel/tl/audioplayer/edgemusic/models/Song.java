package com.welvirel.tl.audioplayer.edgemusic.models;

/**
 * A song of the library: its media store id, tags, album and file.
 */
public class Song {
    public long id;
    public String title;
    public String artist;
    public long albumId;
    public String path;
    /** Length in milliseconds. */
    public int duration;

    public Song(long id, String title, String artist, long albumId, String path, int duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
        this.path = path;
        this.duration = duration;
    }
}
