/*
 * doInBackground runs on a worker thread: it streams the response into the file and calls
 * publishProgress. AsyncTask then delivers each progress value to onProgressUpdate and the result
 * to onPostExecute on the UI thread, and those two are the only places that touch progressText and
 * the stored flag. Like any AsyncTask, an instance can be executed only once.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.download;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the background of a skin grid cell to StorageFiles' name + ".jpg", showing the
 * percentage done in the cell's text. When it is complete, "edgeimage" + the cell's position is
 * stored as "true", which marks the cell as downloaded.
 */
public class ImageDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private final String url;
    private final int position;
    private final String name;
    private final Context context;
    private final TextView progressText;

    public ImageDownloadTask(String url, int position, String name, Context context, TextView progressText) {
        this.url = url;
        this.position = position;
        this.name = name;
        this.context = context;
        this.progressText = progressText;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The file is resolved before connecting so the catch block can delete it.
        File file = StorageFiles.getFile(name + ".jpg");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 reply returns before the file is opened, so any existing file of that name
            // is left untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // The length is -1 when the server does not send it, and then no progress is
            // published.
            int length = connection.getContentLength();
            // try-with-resources closes both streams before true is returned, even when a write
            // fails.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0) {
                        // For example, 4096 of 8192 bytes publishes 50.
                        publishProgress(done * 100 / length);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // A broken download leaves no file behind.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a non-200 reply.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... percent) {
        progressText.setText(percent[0] + "%");
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (done) {
            // The flag is written only after a complete download.
            PreferenceStore.putString(context, "edgeimage" + position, "true");
            progressText.setVisibility(View.GONE);
        } else {
            // On failure, the text stays visible and shows the failure message in place of the
            // percentage.
            progressText.setText(R.string.download_failed);
        }
    }
}
