/*
 * Picks a background image for a screen from stored preferences and sets it on the given
 * ImageView, falling back to an asynchronous default loader.
 */
package com.welvirel.tl.audioplayer.edgemusic.ui.background;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.DefaultBgLoadTask;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

/**
 * The background of a screen, chosen as the main screen chooses its own.
 */
public class BackgroundHelper {

    /**
     * Pro users get their music-layout image: a stored resource id, then a stored image URI, then a
     * stored bitmap, with the float view's alpha from ALPHA_MUSIC_LAYOUT. Everyone else, and pro
     * users with no image stored, get the blurred wallpaper, or skin_bg when there is none.
     */
    public static void applyBackground(Activity activity, ImageView background, View floatView) {
        try {
            // Only the text "true", in any case, counts as pro.
            if (PreferenceStore.getString(activity, "welvirel_prover").equalsIgnoreCase("true")) {
                int imageId = PreferenceStore.getInt(activity, "IMAGE_MUSIC_LAYOUT");
                String imageUri = PreferenceStore.getString(activity, "IMAGE_MUSIC_LAYOUT_URI");
                // Order matters: a positive resource id wins even when a URI or a bitmap is also
                // stored.
                if (imageId > 0) {
                    background.setImageResource(imageId);
                } else if (!imageUri.isEmpty()) {
                    background.setImageURI(Uri.parse(imageUri));
                } else {
                    Bitmap bitmap = PreferenceStore.getBitmap(activity, "IMAGE_MUSIC_LAYOUT_BITMAP");
                    if (bitmap == null) {
                        new DefaultBgLoadTask(activity, background).execute();
                        // Returning here skips the alpha line, so the float view keeps whatever
                        // alpha it had.
                        return;
                    }
                    background.setImageBitmap(ImageUtils.processBitmap(bitmap));
                }
                // The stored alpha is a percentage: 80 becomes 0.8.
                floatView.setAlpha(PreferenceStore.getInt(activity, "ALPHA_MUSIC_LAYOUT") / 100f);
            } else {
                new DefaultBgLoadTask(activity, background).execute();
            }
        } catch (Exception e) {
            // Any failure in the reads or in setting the image leaves the float view half
            // transparent and keeps whatever image was already set.
            floatView.setAlpha(0.5f);
            e.printStackTrace();
        }
    }
}
