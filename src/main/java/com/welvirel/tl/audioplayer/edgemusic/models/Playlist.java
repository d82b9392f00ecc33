package com.welvirel.tl.audioplayer.edgemusic.models;

/**
 * A playlist: a media store playlist (id 0 and up) or one of the four built-in lists (-1 to -4).
 */
public class Playlist {
    public long id;
    public String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
