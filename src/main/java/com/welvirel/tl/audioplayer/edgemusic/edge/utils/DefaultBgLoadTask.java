/*
 * Reads the wallpaper drawable and blurs it in doInBackground, then sets either the result or the
 * skin_bg fallback on the view in onPostExecute. Any failure, errors as well as exceptions, yields
 * null and therefore the fallback.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.BitmapBlur;

/**
 * Puts the default background into a view: the device wallpaper blurred off the main thread, or
 * skin_bg when there is no wallpaper image to blur.
 */
public class DefaultBgLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final Context context;
    private final ImageView imageView;
    /**
     * Scale and radius passed to BitmapBlur.blur; nothing in this class changes them.
     */
    private float blurScale = 0.1f;
    private int blurRadius = 20;

    public DefaultBgLoadTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            Drawable wallpaper = WallpaperManager.getInstance(context.getApplicationContext()).getDrawable();
            // A wallpaper that is not a bitmap drawable, or has no bitmap, is not blurred, and the
            // fallback is shown.
            if (!(wallpaper instanceof BitmapDrawable) || ((BitmapDrawable) wallpaper).getBitmap() == null) {
                return null;
            }
            return BitmapBlur.blur(((BitmapDrawable) wallpaper).getBitmap(), blurScale, blurRadius);
        } catch (Throwable e) {
            // No wallpaper to read (or no memory to blur it): the bundled background is shown.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // Runs on the main thread, where the view can be touched.
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.skin_bg);
        }
    }
}
