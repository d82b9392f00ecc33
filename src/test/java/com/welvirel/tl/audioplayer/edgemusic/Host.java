/*
 * Test-side helpers that prepare a Robolectric environment for the app: a provider answering the
 * media store authority, seeded songs and playlists, granted storage permissions and a wallpaper
 * shadow. They also drive what Android would do on its own, such as starting services the app
 * asked for, idling the main looper and waiting for background work. Tests must call mediaStore
 * before seeding songs, since song and playlist inserts go through the provider it registers.
 */
package com.welvirel.tl.audioplayer.edgemusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;
import com.welvirel.tl.audioplayer.edgemusic.activities.SplashActivity;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.stubs.MediaStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The host's part of a run: the media store with songs, the granted permissions, the started services driven as Android would. */
public class Host {

    public static Common app() {
        // The cast holds only when the test application is the app's own Common class.
        return (Common) RuntimeEnvironment.getApplication();
    }

    /** The media store stand-in, and the storage permission the library scan needs. */
    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A song on the device that the media player can play for ms milliseconds; returns its id. */
    public static long song(String title, String artist, String album, String genre, int ms) {
        // The same path goes to the media player shadow and into the DATA column, which ties the
        // playable file to the store row.
        String path = "/sdcard/Music/" + title + ".mp3";
        // Without this media info the shadow media player would not know the file; ms is its
        // duration and 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.AudioColumns.GENRE, genre);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DURATION, ms);
        // The id is the last segment of the URI the provider returns.
        return ContentUris.parseId(app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    /** A device playlist holding the songs in this order; returns its id. */
    public static long playlist(String name, long... songIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        long id = ContentUris.parseId(app().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        for (int i = 0; i < songIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds[i]);
            // Play orders run 0, 1, 2 in argument order, so DataStore's PLAY_ORDER sort returns
            // the songs as given.
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            app().getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    /** Runs the next service the app started, as Android would; null when it started none of that class. */
    public static <T extends Service> T startedService(Class<T> type) {
        Intent intent;
        // Each call consumes queued start intents; intents for other classes are dropped and no
        // later call sees them.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                // Builds the service, creates it and delivers onStartCommand with flags 0 and
                // start id 1, as a first start would.
                return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            }
        }
        return null;
    }

    /** The player service that Common started. */
    public static PlayerService player() {
        return startedService(PlayerService.class);
    }

    public static void idle() {
        // Runs every main looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        // Advances the main looper clock by ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until done holds, as long as the app's background tasks take (up to 5 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        boolean held = done.getAsBoolean();
        // 250 rounds of 20 ms make the 5 s limit. The sleep lets background threads work, and idle
        // then runs what they posted to the main thread.
        for (int i = 0; i < 250 && !held; i++) {
            Thread.sleep(20);
            idle();
            held = done.getAsBoolean();
        }
        // Fails the test when the condition never held.
        assertTrue(held);
    }

    /** The launcher started with intent (null: from the home screen) and run to its end: the intent it opens the next screen with. */
    public static Intent launch(Intent intent) throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // A one-slot array, because the lambda may only capture an effectively final variable.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A web server on this machine that answers path with body; the caller stops it. */
    public static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which the caller reads from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, ex -> {
            // The length header matches the body, so the client reads it whole.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    /** The host's wallpaper service (@Config(shadows = Host.Wallpaper.class)): the wallpaper set is the one read back, where Robolectric answers null. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Gives back whatever bitmap the test set as the system wallpaper, or null when none
            // was set.
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(app().getResources(), bitmap);
        }
    }
}
