/*
 * Runs RecordActivity's record, name, type and save flow end to end, with Robolectric shadows
 * supplying the microphone, an AAC encoder and an extractor, and Host supplying the media store. A
 * test calls record, which clicks Record, lets real time pass and presses Stop; then save picks a
 * type tab and a name; then assertSaved checks the file size against the samples counted in heard,
 * and checks the media store row that the activity returns. The activity does its work on its
 * recordThread and saveThread fields, which are read by reflection. join therefore drains the main
 * queue, waits for the thread and drains the queue again.
 */
package com.welvirel.tl.audioplayer.edgemusic.songCutter.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;

import com.welvirel.tl.audioplayer.edgemusic.Host;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.dialog.RingtoneTypeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Record, name, type and save, with the host's part (microphone, codecs, media store) done here. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    RecordActivity activity;
    /** Samples the microphone has given. */
    volatile long heard;
    /**
     * The root of the save folders under external storage; each type saves in its own subfolder
     * (ringtones, notifications, music, alarms), as the tests' paths show.
     */
    String folder;

    @Before
    public void setUp() {
        Host.mediaStore();
        // RECORD_AUDIO is granted before the activity is built below.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: a tone, given no faster than it is heard.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Wall-clock time of the first read; it is set when heard is 0, which holds at the
            // start of each test because JUnit builds a new test instance for each one.
            long start;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                if (heard == 0)
                    start = System.nanoTime();
                // Writes size samples of a sine wave of amplitude 8000, with the phase restarting
                // at every read; only the number of samples matters to the checks.
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = (short) (8000 * Math.sin(i / 7.0));
                // heard is volatile because the activity's record thread adds to it here while the
                // test thread reads it in assertSaved.
                heard += size;
                try {
                    // Sleeps until real time catches up with the audio given. For example, after
                    // 44100 samples 1000 ms should have passed; if only 600 ms have, it sleeps 400
                    // ms, and it never sleeps a negative time. This keeps reads at 44.1 kHz, so
                    // record(1000) yields about 44100 samples.
                    Thread.sleep(Math.max(heard * 1000 / 44100 - (System.nanoTime() - start) / 1000000, 0));
                } catch (InterruptedException e) {
                    // An interrupt during the pause ends the read with AudioRecord.ERROR instead
                    // of data.
                    return AudioRecord.ERROR;
                }
                return size;
            }
        });
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        folder = Environment.getExternalStorageDirectory().getPath() + "/media/audio/";
    }

    /** Records for ms, then presses Stop. */
    void record(long ms) throws InterruptedException {
        activity.findViewById(R.id.btn_record).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The recording thread reads while the test thread sleeps, so ms sets the length of the
        // recording through the pacing in the source.
        Thread.sleep(ms);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Stop click is answered through the main queue, which join drains before it waits for
        // recordThread.
        join("recordThread");
        assertFalse(dialog.isShowing());
    }

    /** Chooses the type's tab (none for 0), types the name and presses Save. */
    void save(int tab, String name) throws InterruptedException {
        if (tab != 0)
            activity.findViewById(tab).performClick();
        ((EditText) activity.findViewById(R.id.name_audio)).setText(name);
        // Validation can stop the save before saveThread starts, as in aNameAndATypeAreNeeded, so
        // save joins that thread only when the field is not null.
        activity.findViewById(R.id.button_save).performClick();
        Host.idle();
        if (ReflectionHelpers.getField(activity, "saveThread") != null)
            join("saveThread");
    }

    /** Runs the main thread's queue (dialog buttons answer through it), waits for the activity's thread, then runs what it posted. */
    void join(String thread) throws InterruptedException {
        // The first idle delivers posted clicks, the 10 s join stops a stuck thread from hanging
        // the test, and the second idle runs what the thread posted back, such as dialogs and
        // toasts.
        Host.idle();
        ((Thread) ReflectionHelpers.getField(activity, thread)).join(10000);
        Host.idle();
    }

    /** The host offers an AAC encoder doing codec's work (or, if null, copying its input). */
    static void addEncoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        // A mono 44100 Hz format, matching the rate at which the microphone source gives samples.
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // The codec list names the encoder for AAC; only when a codec is given is any encoding
        // behaviour registered for that name.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
        if (codec != null)
            ShadowMediaCodec.addEncoder("aac.encoder", new ShadowMediaCodec.CodecConfig(512, 512, codec));
    }

    /** What the host's extractor finds in the m4a file at path. */
    static void addTrack(String path, int bytes) {
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // The extractor reports a track of the given number of zero bytes for that path, so a test
        // can make the saved m4a look full (4096) or empty (0).
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), aac, new byte[bytes]);
    }

    /**
     * The file holds all the sound heard (to a frame); the row the activity returns, its path, title,
     * mime type, a length of whole seconds and the type's flag alone.
     */
    Uri assertSaved(String path, int header, String title, String mime, String flag) {
        // Each 16-bit sample takes 2 bytes, so 44100 samples give 88200 bytes after the header (44
        // for wav, 0 for m4a), within 2048 bytes.
        assertEquals(heard * 2, new File(path).length() - header, 2048);
        Uri uri = shadowOf(activity).getResultIntent().getData();
        Cursor row = activity.getContentResolver().query(uri, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(path, row.getString(row.getColumnIndex("_data")));
        assertEquals(title, row.getString(row.getColumnIndex("title")));
        assertEquals(mime, row.getString(row.getColumnIndex("mime_type")));
        // At least 1000 ms for about one second of recording.
        assertTrue(row.getInt(row.getColumnIndex("duration")) >= 1000);
        // Exactly one of the four flags is 1, the one for the chosen type; is_music defaults to 1
        // in MediaStoreStub, so a 0 there means the activity wrote it.
        for (String column : new String[]{"is_ringtone", "is_notification", "is_alarm", "is_music"})
            assertEquals(column, column.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndex(column)));
        row.close();
        return uri;
    }

    @Test
    public void savesARingtoneAndMakesItTheDefault() throws Exception {
        record(1000);
        save(R.id.textR, "My tone!");
        // The title keeps "My tone!" as typed, while the file name drops the space and the "!",
        // giving Mytone.wav.
        Uri uri = assertSaved(folder + "ringtones/Mytone.wav", 44, "My tone!", "audio/wav", "is_ringtone");
        // After a ringtone is saved, the latest dialog is a RingtoneTypeDialog, which offers to
        // make it the default.
        RingtoneTypeDialog dialog = (RingtoneTypeDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_make_default).performClick();
        Host.idle();
        assertEquals("Set as the default ringtone", ShadowToast.getTextOfLatestToast());
        // The system ringtone setting holds the URI of the new row as a string.
        assertEquals(uri.toString(), Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesANotificationAndAsksToMakeItTheDefault() throws Exception {
        record(1000);
        save(R.id.textN, "Ping");
        assertSaved(folder + "notifications/Ping.wav", 44, "Ping", "audio/wav", "is_notification");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saved. Make it the default notification sound?", shadowOf(dialog).getMessage().toString());
        // The negative button still finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesMusicAsM4aWhereTheHostHasAnEncoder() throws Exception {
        // With an encoder listed, music saves as m4a with mime type audio/mp4a-latm and no header.
        addEncoder(null);
        // 4096 bytes on the extractor's track at the path the save will write.
        addTrack(folder + "music/Song.m4a", 4096);
        record(1000);
        save(R.id.textM, "Song");
        assertSaved(folder + "music/Song.m4a", 0, "Song", "audio/mp4a-latm", "is_music");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedM4aGivesWayToWav() throws Exception {
        // An encoder that throws: no m4a file is left behind, and the alarm saves as wav with its
        // 44-byte header instead.
        addEncoder((in, out) -> {
            throw new IllegalStateException("encoder failed");
        });
        record(1000);
        save(R.id.textA, "Wake");
        assertFalse(new File(folder + "alarms/Wake.m4a").exists());
        assertSaved(folder + "alarms/Wake.wav", 44, "Wake", "audio/wav", "is_alarm");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileTooSmallIsDeleted() throws Exception {
        // The encoder consumes all its input and produces nothing, and the extractor reports an
        // empty track, so the saved m4a counts as too short.
        addEncoder((in, out) -> in.position(in.limit()));
        addTrack(folder + "music/Hush.m4a", 0);
        // 300 ms gives about 13230 samples.
        record(300);
        save(R.id.textM, "Hush");
        assertFalse(new File(folder + "music/Hush.m4a").exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The recording is too short to save.", shadowOf((AlertDialog) dialog).getMessage().toString());
        // No result is set and the activity stays open, so recording can start again.
        assertNull(shadowOf(activity).getResultIntent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNameAndATypeAreNeeded() throws Exception {
        // An empty name is refused before the type is checked, a name with no tab is refused next,
        // and neither case opens a dialog.
        save(0, "");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        save(0, "Tune");
        assertEquals("Please choose type audio", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Back while recording cancels it, as the dialog's Cancel does.
        activity.findViewById(R.id.btn_record).performClick();
        // Back on the recording dialog must end recordThread and finish the activity.
        ShadowDialog.getLatestDialog().onBackPressed();
        join("recordThread");
        assertFalse(((Thread) ReflectionHelpers.getField(activity, "recordThread")).isAlive());
        assertTrue(activity.isFinishing());

        // So does a turn of the phone, which ends the screen.
        ActivityController<RecordActivity> turned = Robolectric.buildActivity(RecordActivity.class).setup();
        // A second activity is destroyed while it records and must also end its recordThread;
        // activity is replaced so that join reads the new instance's field.
        activity = turned.get();
        activity.findViewById(R.id.btn_record).performClick();
        turned.pause().stop().destroy();
        join("recordThread");
        assertFalse(((Thread) ReflectionHelpers.getField(activity, "recordThread")).isAlive());
    }
}
