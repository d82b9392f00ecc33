/*
 * Records audio from the microphone and saves it as a music, alarm, notification or ringtone file
 * that is then added to the media store. onCreate wires the views, the four type tabs set
 * selectedType, and the record button runs startRecording. startRecording shows a dialog and runs
 * SoundRecorder.record on a worker thread until the dialog clears the recording flag. The save
 * button goes through requestSave, which checks the name and type, copies the type into saveType
 * and calls saveRecording. saveRecording writes the file on a second thread and posts
 * registerSavedAudio back to the UI thread through handler; its length comes from startTime and
 * the stopTime that the Stop button sets.
 */
package com.welvirel.tl.audioplayer.edgemusic.songCutter.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.ads.AdManager;
import com.welvirel.tl.audioplayer.edgemusic.utils.MediaUriHelper;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.Ringdroid.MusicLibrary;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.Ringdroid.soundfile.SoundRecorder;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.dialog.RingtoneTypeDialog;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public class RecordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by the record thread when SoundRecorder.record returns; saveRecording reads it and shows
     * "Nothing to save." while it is still null.
     */
    private SoundRecorder recorder;
    TextView musicTab;
    TextView ringtoneTab;
    TextView alarmTab;
    TextView notificationTab;
    TextView timeText;
    TextView saveButton;
    EditText nameEdit;
    private Thread recordThread;
    private Thread saveThread;
    /**
     * Wall-clock start of the current recording; stopTime minus this value gives both the shown
     * time and the saved length.
     */
    long startTime;
    long stopTime;
    /**
     * Created on the UI thread in onCreate, so runnables that the worker threads post through it
     * run on the UI thread.
     */
    private Handler handler;
    private TextView timerText;
    private ProgressDialog savingDialog;
    private Message saveMessage;
    /**
     * Copied from selectedType when a save starts; it picks the folder in uniqueOutputPath, the
     * media store flags and what happens after saving.
     */
    private int saveType;
    private String tempPath;
    private String outputPath;
    private String lastError;
    private File outputFile;
    private AlertDialog recordDialog;
    /**
     * Returned by the recording listener on the record thread; Stop, Cancel, dismissing the dialog
     * and onDestroy set it to false, which ends SoundRecorder.record.
     */
    private boolean recording;
    /**
     * Set by Cancel or by dismissing the dialog; the record thread checks it after recording ends
     * and closes the screen instead of keeping the take.
     */
    private boolean cancelRequested;
    /**
     * Time in nowMillis units of the last timer refresh, so the listener updates the label at most
     * once every 5 ms.
     */
    private long lastUpdateTime;
    /**
     * Latest seconds value from the listener, kept in a field so the runnable posted to the UI
     * thread can read it.
     */
    private double recordedSeconds;
    private Toolbar toolbar;
    private ImageView recordButton;
    /**
     * Type codes shared with saveType and uniqueOutputPath are 0 music, 1 alarm, 2 notification
     * and 3 ringtone.
     */
    private int selectedType = 5;
    private AdManager adManager = new AdManager();

    // Builds a not yet existing file path in the media folder for the chosen type.
    private String uniqueOutputPath(CharSequence title, String extension) {
        // The base path is the external storage root, with a trailing slash ensured so that
        // subfolders can be appended.
        String outPath = Environment.getExternalStorageDirectory().getPath();
        if (!outPath.endsWith("/"))
            outPath += "/";

        String subDir;
        // Codes other than 1, 2 and 3, including 0, go to the music folder.
        switch (saveType) {
            case 1:
                subDir = "media/audio/alarms/";
                break;
            case 2:
                subDir = "media/audio/notifications/";
                break;
            case 3:
                subDir = "media/audio/ringtones/";
                break;
            default:
                subDir = "media/audio/music/";
                break;
        }

        String typePath = outPath + subDir;
        File outDir = new File(typePath);
        outDir.mkdirs();
        // If the type folder could not be made, the file goes straight into the storage root.
        if (outDir.isDirectory()) {
            outPath = typePath;
        }

        String filenameBase = "";
        // Only letters and digits of the title are kept, so "My Song!" becomes "MySong"; a title
        // with none of them leaves just the extension as the name.
        for (int i = 0; i < title.length(); i++) {
            if (Character.isLetterOrDigit(title.charAt(i))) {
                filenameBase += title.charAt(i);
            }
        }

        String path = null;
        // Up to 100 names are tried: "MySong.m4a", then "MySong1.m4a" up to "MySong99.m4a"; if all
        // exist the method returns null.
        for (int i = 0; i < 100; i++) {
            String testPath;

            if (i > 0)
                testPath = outPath + filenameBase + i + extension;
            else
                testPath = outPath + filenameBase + extension;

            try {
                // A file that opens for reading already exists, so the loop moves on; any
                // exception marks the name as free.
                RandomAccessFile f = new RandomAccessFile(new File(testPath), "r");
                f.close();
            } catch (Exception e) {
                path = testPath;
                break;
            }
        }

        return path;
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void saveRecording(CharSequence title) {

        final double startTimeSeconds = 0.0;
        // The end comes from stopTime, which only the Stop button sets; the saved part always
        // starts at 0.
        final double endTimeSeconds = (stopTime - startTime) / 1000.0;

        if (recorder == null) {
            Toast.makeText(this, "Nothing to save.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Seconds become frame indices, for example 10 s at 44100 Hz with 1024 samples per frame
        // gives 441000 / 1024 + 0.5 = 431.16, which becomes frame 431; since startFrame is 0,
        // numFrames equals endFrame.
        final int startFrame = secondsToFrame(
                startTimeSeconds, recorder.getSampleRate(),
                recorder.getSamplesPerFrame());
        final int endFrame = secondsToFrame(
                endTimeSeconds, recorder.getSampleRate(),
                recorder.getSamplesPerFrame());
        final int numFrames = endFrame - startFrame;

        // The cast applies before the multiply, so the length is rounded to whole seconds and then
        // given in milliseconds: 10.4 s gives 10000 and 10.6 s gives 11000.
        final int finalDuration = (int) (endTimeSeconds - startTimeSeconds
                + 0.5) * 1000;

        // The spinner cannot be cancelled, and every exit path of the save thread dismisses it.
        savingDialog = new ProgressDialog(this);
        savingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        savingDialog.setTitle(R.string.progress_dialog_saving);
        savingDialog.setIndeterminate(true);
        savingDialog.setCancelable(false);
        savingDialog.show();
        // Encoding and writing run off the UI thread, and every result reaches the UI through
        // handler.post.
        saveThread = new Thread() {
            @Override
            public void run() {

                boolean fallbackToWAV = false;

                // uniqueOutputPath reads saveType, which the requestSave handler set just before
                // this call.
                String outPath = uniqueOutputPath(title, ".m4a");
                if (outPath == null) {
                    savingDialog.dismiss();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showResultFromResource(
                                    new Exception(),
                                    R.string.no_unique_filename);
                        }
                    };
                    handler.post(runnable);
                    return;
                }
                File outFile = new File(outPath);
                try {
                    recorder.writeFile(outFile, startFrame, numFrames);
                } catch (Exception e) {
                    // A partly written m4a file is removed before the WAV attempt takes its own
                    // free name.
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    Log.e("Ringdroid", "Error: Failed to create " + outPath);
                    Log.e("Ringdroid", writer.toString());
                    fallbackToWAV = true;
                }

                // Writing the m4a file failed, so try a WAV file instead.
                if (fallbackToWAV) {
                    outPath = uniqueOutputPath(title, ".wav");
                    if (outPath == null) {
                        savingDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showResultFromResource(new Exception(),
                                        R.string.no_unique_filename);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                    outFile = new File(outPath);
                    try {
                        recorder.writeWavFile(outFile, startFrame, numFrames);
                    } catch (Exception e) {
                        savingDialog.dismiss();
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        lastError = e.toString();

                        CharSequence errorMessage;
                        Exception exception = null;
                        // Only this exact message selects the no-space text, and it passes a null
                        // exception, so showResultDialog takes its non-failure branch.
                        if (e.getMessage() != null
                                && e.getMessage().equals("No space left on device")) {
                            errorMessage = getResources().getText(
                                    R.string.no_space_error);
                            exception = null;
                        } else {
                            errorMessage = getResources().getText(R.string.write_error);
                            exception = e;
                        }

                        final Exception finalException = exception;
                        final CharSequence finalErrorMessage = errorMessage;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showResultDialog(finalException, finalErrorMessage);
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                }

                try {
                    // The new file is loaded back to check that it can be read; the listener
                    // always returns true, so loading is never asked to stop.
                    SoundRecorder.load(outPath,
                            new SoundRecorder.RecordingListener() {
                                @Override
                                public boolean onProgress(double progress) {
                                    return true;
                                }
                            });
                } catch (Exception e) {
                    savingDialog.dismiss();
                    e.printStackTrace();
                    lastError = e.toString();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showResultDialog(
                                    e,
                                    getResources().getText(R.string.write_error));
                        }
                    };
                    handler.post(runnable);
                    return;
                }

                savingDialog.dismiss();

                // outPath is reassigned on the WAV path, so this copy is needed for the anonymous
                // Runnable to capture it.
                final String finalOutputPath = outPath;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        registerSavedAudio(title, finalOutputPath,
                                finalDuration);
                    }
                };
                handler.post(runnable);
            }
        };
        saveThread.start();
    }

    private void registerSavedAudio(CharSequence title, String fileName,
                                    int duration) {
        // Runs on the UI thread once the file is written, then registers the file and decides what
        // follows from saveType.
        File outFile = new File(fileName);
        long fileSize = outFile.length();
        // A file of 512 bytes or less is deleted and reported as too short instead of being
        // registered.
        if (fileSize <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        String mimeType;
        String artist = "" + getResources().getText(R.string.artist_name);

        // The MIME type follows the extension that saveRecording used, so m4a and wav cover the
        // files it writes.
        if (fileName.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
        } else if (fileName.endsWith(".wav")) {
            mimeType = "audio/wav";
        } else {
            mimeType = "audio/mpeg";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, fileName);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        // For codes 0 to 3, exactly one of these four flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, saveType == 3);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, saveType == 2);
        values.put(MediaStore.Audio.Media.IS_ALARM, saveType == 1);
        values.put(MediaStore.Audio.Media.IS_MUSIC, saveType == 0);

        Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileName);
        final Uri newUri = this.getContentResolver().insert(uri, values);
        // The new media store Uri is returned to the caller as the activity result.
        setResult(RESULT_OK, new Intent().setData(newUri));

        // Music and alarm finish right away; a notification asks whether to make it the default;
        // only code 3, a ringtone, reaches the dialog below.
        if (saveType == 0 || saveType == 1) {
            Toast.makeText(this, R.string.save_success_message,
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (saveType == 2) {
            new AlertDialog.Builder(RecordActivity.this)
                    .setTitle(R.string.alert_title_success)
                    .setMessage(R.string.set_default_notification)
                    .setPositiveButton(R.string.alert_yes_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    RingtoneManager
                                            .setActualDefaultRingtoneUri(
                                                    getApplicationContext(),
                                                    RingtoneManager.TYPE_NOTIFICATION,
                                                    newUri);
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.alert_no_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    finish();
                                }
                            }).setCancelable(false).show();
            return;
        }

        // The RingtoneTypeDialog reports the chosen button id in arg1; choose-contact returns
        // without finishing, make-default sets the default ringtone, and any other id just closes
        // the screen.
        Message message = Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message response) {
                int action = response.arg1;

                switch (action) {
                    case R.id.button_choose_contact:
                        return;
                    case R.id.button_make_default:
                        RingtoneManager.setActualDefaultRingtoneUri(
                                getApplicationContext(),
                                RingtoneManager.TYPE_RINGTONE, newUri);
                        Toast.makeText(getApplicationContext(),
                                        R.string.default_ringtone_success_message,
                                        Toast.LENGTH_SHORT)
                                .show();
                        break;
                    default:
                        break;
                }

                finish();
            }
        });
        RingtoneTypeDialog dialog = new RingtoneTypeDialog(this, message);
        dialog.show();
    }

    private void showResultFromResource(Exception exception, int resourceId) {
        showResultDialog(exception, getResources().getText(resourceId));
    }

    /**
     * A non-null exception gives a failure title, an error log and RESULT_CANCELED; either way, OK
     * closes the activity.
     */
    private void showResultDialog(Exception exception,
                                  CharSequence message) {
        CharSequence title;

        if (exception != null) {
            Log.e("Ringdroid", "Error: " + message);
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.v("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }

        new AlertDialog.Builder(RecordActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                finish();
                            }
                        }).setCancelable(false).show();
    }

    private void requestSave() {
        // The Message is bound to a Handler made here on the UI thread, so sendToTarget queues
        // saveRecording on the main loop instead of calling it directly.
        saveMessage = Message.obtain(new Handler() {
            @Override
            public void handleMessage(Message response) {
                // obj is the EditText's live text, taken when the message was built.
                CharSequence title = (CharSequence) response.obj;
                if (title.equals("")) {
                    Toast.makeText(getApplicationContext(),
                                    "Please Input name", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                saveType = response.arg1;
                saveRecording(title);
            }
        });

        saveMessage.obj = nameEdit.getText();
        // The name is checked before the type, so an empty name reports the name even when no type
        // is chosen.
        if (!nameEdit.getText().toString().matches("")){
            saveMessage.arg1 = selectedType;
            // 5 means no audio type has been chosen yet
            if(saveMessage.arg1==5){
                Toast.makeText(getApplicationContext(),"Please choose type audio",Toast.LENGTH_SHORT).show();
                return;
            }
            saveMessage.sendToTarget();
            return;
        }else {
            Toast.makeText(this,"Please enter a name",Toast.LENGTH_SHORT).show();
        }
        return;
    }

    private void resetTabColors(){
        // All four tabs are reset before onClick highlights the chosen one, so only one tab looks
        // selected.
        musicTab.setBackgroundColor(getResources().getColor(R.color.transparent3));
        ringtoneTab.setBackgroundColor(getResources().getColor(R.color.transparent3));
        alarmTab.setBackgroundColor(getResources().getColor(R.color.transparent3));
        notificationTab.setBackgroundColor(getResources().getColor(R.color.transparent3));
    }

    private void startRecording() {
        // The timing and flags are reset first so that a second take does not reuse the previous
        // stop time or cancel state.
        startTime = System.currentTimeMillis();
        outputFile = null;
        tempPath = null;
        outputPath = null;
        lastUpdateTime = nowMillis();
        recording = true;
        cancelRequested = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.progress_dialog_recording));
        builder.setCancelable(true);
        // Back or a tap outside cancels the recording, as the Cancel button does.
        builder.setOnCancelListener(dialog -> {
            recording = false;
            cancelRequested = true;
        });
        builder.setNegativeButton(getResources().getText(R.string.progress_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        recording = false;
                        cancelRequested = true;
                    }
                }
        );

        builder.setPositiveButton(getResources().getText(R.string.progress_dialog_stop),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        recording = false;
                        stopTime = System.currentTimeMillis();
                        // The cast applies to the millisecond difference before the integer
                        // division, so 12345 ms shows as "Time: 12 s".
                        timeText.setText("Time: " + (int) (stopTime - startTime) / 1000 + " s");
                    }
                });

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.record_audio, null);
        builder.setView(view);
        recordDialog = builder.show();

        // The dialog's views exist only after show, so the timer label is looked up after
        // builder.show.
        timerText = recordDialog.findViewById(R.id.record_audio_timer);
        SoundRecorder.RecordingListener listener = new SoundRecorder.RecordingListener() {
            @Override
            public boolean onProgress(double seconds) {
                long now = nowMillis();
                // Called on the record thread; the label is refreshed only after more than 5 ms,
                // and the text is set on the UI thread.
                if ((now - lastUpdateTime) > 5) {
                    recordedSeconds = seconds;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int minutes = (int) (recordedSeconds / 60);
                            float seconds = (float) (recordedSeconds - 60 * minutes);
                            // For example, 65.3 s gives minutes 1 and seconds 5.3, shown as
                            // "1:05.30", because %05.2f pads to five characters.
                            timerText.setText(String.format("%d:%05.2f", minutes, seconds));
                        }
                    });
                    lastUpdateTime = now;
                }
                // Returning false stops the recording.
                return recording;
            }
        };

        recordThread = new Thread() {
            @Override
            public void run() {
                try {
                    // This call blocks until the listener returns false and yields the recorder
                    // whose audio saveRecording writes out.
                    recorder = SoundRecorder.record(listener);

                    if (recorder == null) {
                        recordDialog.dismiss();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showResultDialog(
                                        new Exception(),
                                        getResources().getText(
                                                R.string.record_error));
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                } catch (Exception e) {
                    recordDialog.dismiss();
                    e.printStackTrace();
                    lastError = e.toString();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showResultDialog(e, getResources().getText(
                                    R.string.record_error));
                        }
                    };
                    handler.post(runnable);
                    return;
                }

                recordDialog.dismiss();

                // A cancelled take closes the screen; Stop leaves the activity open so that the
                // user can name and save the take.
                if (cancelRequested) {
                    finish();
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        recordThread.start();
    }

    private long nowMillis() {
        // Monotonic milliseconds from nanoTime, used only for timer throttling and unaffected by
        // changes to the wall clock.
        return System.nanoTime() / 1000000;
    }

    public int secondsToFrame(double seconds, int sampleRate, int samplesPerFrame) {
        double numSamples = seconds * sampleRate;
        // Adding 0.5 before truncation rounds to the nearest frame for non-negative input: 430.66
        // gives 431 and 430.4 gives 430.
        return (int) (numSamples / samplesPerFrame + 0.5);
    }

    @Override
    public void onBackPressed() {
        // Ads are reset on every back action, including the toolbar arrow, which routes here
        // through onBackClicked.
        adManager.resetAds();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                // Recording starts only when MusicLibrary.canRecord allows it.
                if (MusicLibrary.canRecord(this)) startRecording();
                break;
            case R.id.textM:
                resetTabColors();
                // Each tab stores its type code in selectedType, which requestSave later copies
                // into the message.
                selectedType = 0;
                musicTab.setBackground(getResources().getDrawable(R.drawable.button_bg));
                break;
            case R.id.textR:
                resetTabColors();
                selectedType = 3;
                ringtoneTab.setBackground(getResources().getDrawable(R.drawable.button_bg_tim));
                break;
            case R.id.textA:
                resetTabColors();
                selectedType = 1;
                alarmTab.setBackground(getResources().getDrawable(R.drawable.button_bg));
                break;
            case R.id.textN:
                resetTabColors();
                selectedType = 2;
                notificationTab.setBackground(getResources().getDrawable(R.drawable.button_bg_tim));
                break;
            case R.id.button_save:
                // Saving proceeds only when MediaUriHelper.canSave allows it.
                if (MediaUriHelper.canSave(this)) requestSave();
                break;
        }
    }

    /** A recording still running when the screen goes (a turn of the phone) is stopped. */
    @Override
    protected void onDestroy() {
        recording = false;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_activity);
        // This must be created on the UI thread before any worker thread starts, because those
        // threads post their results through it.
        handler = new Handler();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.title_record);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar arrow goes through onBackPressed, so it also resets the ads.
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        recordButton = findViewById(R.id.btn_record);
        musicTab = findViewById(R.id.textM);
        ringtoneTab = findViewById(R.id.textR);
        alarmTab = findViewById(R.id.textA);
        notificationTab = findViewById(R.id.textN);
        nameEdit = findViewById(R.id.name_audio);
        saveButton = findViewById(R.id.button_save);
        timeText = findViewById(R.id.time_record);
        musicTab.setOnClickListener(this);
        ringtoneTab.setOnClickListener(this);
        alarmTab.setOnClickListener(this);
        notificationTab.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        // The ad manager gets this activity as its context before any back action calls resetAds.
        adManager.setContext(this);
    }
}
