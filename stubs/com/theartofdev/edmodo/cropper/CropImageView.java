/*
 * Loads the image from a URI off the main thread and crops its centre to the requested shape,
 * where the library crops the window the user sets.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Stand-in for the crop view of the Android Image Cropper library, which is not served. It shows
 * the image and crops its centre: there is no crop window to drag.
 */
public class CropImageView extends ImageView {
    private Bitmap image;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Reads the image off the main thread and shows it. */
    public void setImageUriAsync(final Uri uri) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                image = bitmap;
                setImageBitmap(bitmap);
            }
        }.execute();
    }

    /** The largest centre region of the image with the shape of width by height, scaled to it. */
    public Bitmap getCroppedImage(int width, int height) {
        if (image == null) {
            return null;
        }
        int cropWidth = Math.min(image.getWidth(), image.getHeight() * width / height);
        int cropHeight = Math.min(image.getHeight(), cropWidth * height / width);
        Bitmap crop = Bitmap.createBitmap(image, (image.getWidth() - cropWidth) / 2,
                (image.getHeight() - cropHeight) / 2, Math.max(1, cropWidth), Math.max(1, cropHeight));
        return Bitmap.createScaledBitmap(crop, width, height, true);
    }
}
