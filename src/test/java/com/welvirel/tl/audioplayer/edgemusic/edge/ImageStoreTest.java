/*
 * Checks the image and theme helpers that the skin screens depend on, with native graphics so that
 * pixel values are real. One sample bitmap is stored in one form through PreferenceStore and read
 * back in the others. The theme arrays in the resources are matched against ImageUtils' index,
 * style and colour lookups. BitmapBlur is run on a half-black, half-white image, and
 * ImageDownloadTask is run against a local HTTP server for a served path and a missing one.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvirel.tl.audioplayer.edgemusic.Host;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.BitmapBlur;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.download.ImageDownloadTask;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.download.StorageFiles;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Stored skin images, bar themes, the blur and the background download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStoreTest {
    /**
     * Each test gets a fresh application from Robolectric, so values stored by one test do not
     * reach the next.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Red and green vary with x and y separately, so every pixel differs from the others: for
     * example (1,2) is rgb(60,200,200). A shifted or swapped pixel therefore fails the comparison.
     * The largest values, 180 and 200, stay inside 0–255.
     */
    private static Bitmap sample() {
        Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 3; y++) b.setPixel(x, y, Color.rgb(60 * x, 100 * y, 200));
        return b;
    }

    /**
     * The height is not compared on its own, but reading a row that the actual bitmap lacks makes
     * getPixel throw, so a shorter result still fails.
     */
    private static void assertSamePixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        for (int x = 0; x < expected.getWidth(); x++)
            for (int y = 0; y < expected.getHeight(); y++) assertEquals(expected.getPixel(x, y), actual.getPixel(x, y));
    }

    @Test
    public void imagesStoredInOneFormReadBackInTheOthers() {
        Bitmap b = sample();
        // SkinActivity stores the crop as bytes; PreviewSkinActivity reads it as text.
        PreferenceStore.putBytes(ctx, "ACTION_CROP_BG", ImageUtils.toBytes(b));
        // The bitmap is written as bytes and read as a string, so the store has to convert between
        // the two forms under a single key.
        assertSamePixels(b, ImageUtils.stringToBitmap(PreferenceStore.getString(ctx, "ACTION_CROP_BG")));
        // PreviewSkinActivity saves text; the screens read it as a bitmap or as bytes.
        PreferenceStore.putString(ctx, "IMAGE_EDGE_LAYOUT_BITMAP", ImageUtils.bitmapToString(b));
        assertSamePixels(b, PreferenceStore.getBitmap(ctx, "IMAGE_EDGE_LAYOUT_BITMAP"));
        assertSamePixels(b, ImageUtils.decodeBitmap(PreferenceStore.getBitmapData(ctx, "IMAGE_EDGE_LAYOUT_BITMAP")));
        assertSamePixels(b, ImageUtils.decodeBytes(PreferenceStore.getBytes(ctx, "IMAGE_EDGE_LAYOUT_BITMAP")));
        // No image saved reads back as none, so the screens fall back.
        PreferenceStore.putString(ctx, "IMAGE_EDGE_LAYOUT_BITMAP", ImageUtils.bitmapToString(null));
        assertNull(PreferenceStore.getBitmap(ctx, "IMAGE_EDGE_LAYOUT_BITMAP"));
        assertNull(ImageUtils.stringToBitmap(PreferenceStore.getString(ctx, "IMAGE_EDGE_LAYOUT_BITMAP")));
    }

    /**
     * A weighted sum in the range 0–255: white gives 255 and black gives 0. It is used only to
     * judge light against dark.
     */
    private static double luminance(int c) {
        return 0.3 * Color.red(c) + 0.59 * Color.green(c) + 0.11 * Color.blue(c);
    }

    @Test
    public void themesFollowTheArrays() {
        Resources res = ctx.getResources();
        String[] values = res.getStringArray(R.array.theme_values);
        assertEquals(res.getStringArray(R.array.theme_names).length, values.length);
        for (int i = 0; i < values.length; i++) {
            // The style name is "Bar" plus the value with its first letter capitalised, so "light"
            // gives "BarLight".
            String style = "Bar" + Character.toUpperCase(values[i].charAt(0)) + values[i].substring(1);
            // The index is looked up with the upper-cased value and must equal the value's
            // position in theme_values.
            assertEquals(i, ImageUtils.getThemeIndex(ctx, values[i].toUpperCase()));
            // getIdentifier returns 0 when there is no such style, so a missing style passes only
            // if getThemeStyle also returns 0.
            assertEquals(res.getIdentifier(style, "style", ctx.getPackageName()), ImageUtils.getThemeStyle(values[i]));
        }
        // An unknown or unset theme is the first one.
        assertEquals(0, ImageUtils.getThemeIndex(ctx, ""));
        assertEquals(R.style.BarDark, ImageUtils.getThemeType(null));
        // SettingsFragment's first theme "LIGHT": dark text on a light bar, and the reverse for dark.
        int light = ImageUtils.getThemeIndex(ctx, "LIGHT");
        assertEquals(R.style.BarLight, ImageUtils.getThemeType("LIGHT"));
        // The light theme needs text darker than 100 and a background lighter than 200 on the
        // luminance scale.
        assertTrue(luminance(ImageUtils.getThemeTextColor(ctx, light)) < 100);
        assertTrue(luminance(ImageUtils.getThemeBackgroundColor(ctx, light)) > 200);
        assertTrue(luminance(ImageUtils.getThemeTextColor(ctx, 0)) > luminance(ImageUtils.getThemeBackgroundColor(ctx, 0)));
    }

    @Test
    public void blurScalesDownAndMixesNeighbours() {
        // A 40x20 image whose left half (x below 20) is black and whose right half is white.
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 20; y++) src.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
        // The scale factor halves each side, so 40x20 becomes 20x10, which is what the next two
        // asserts require.
        Bitmap out = BitmapBlur.blur(src, 0.5f, 2);
        assertEquals(20, out.getWidth());
        assertEquals(10, out.getHeight());
        // Column 10 of the scaled image is where the original boundary at x 20 lands, so
        // neighbours must mix it into a grey strictly between 60 and 200.
        int edge = Color.red(out.getPixel(10, 5));
        assertTrue("edge " + edge, edge > 60 && edge < 200);
        // The outer columns stay pure black and pure white, which shows that the mixing is local
        // and not an average over the whole image.
        assertEquals(0, Color.red(out.getPixel(0, 5)));
        assertEquals(255, Color.red(out.getPixel(19, 5)));
    }

    @Test
    public void downloadWritesTheFileAndMarksTheCell() throws Exception {
        // The served body is the sample's bytes, and the saved file must equal them byte for byte.
        byte[] body = ImageUtils.toBytes(sample());
        // Only /a3.jpg is registered on the server, so the request for /a4.jpg below fails.
        HttpServer server = Host.serve("/a3.jpg", body);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TextView text = new TextView(ctx);
            // get() waits up to ten seconds for the background part of the task. The idle that
            // follows runs the completion the task posted to the main looper, which is where the
            // flag and the label change. The flag key carries the position (7 gives "edgeimage7")
            // and the file carries the name ("edgeimage1.jpg").
            new ImageDownloadTask(url + "/a3.jpg", 7, "edgeimage1", ctx, text).execute().get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(body, Files.readAllBytes(StorageFiles.getFile("edgeimage1.jpg").toPath()));
            assertEquals("true", PreferenceStore.getString(ctx, "edgeimage7"));
            assertEquals(View.GONE, text.getVisibility());

            // A failed download stores neither the file nor the flag.
            new ImageDownloadTask(url + "/a4.jpg", 8, "edgeimage2", ctx, text).execute().get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(StorageFiles.getFile("edgeimage2.jpg").exists());
            // A key that was never written reads back as "", which is how the store reports a
            // download that did not succeed.
            assertEquals("", PreferenceStore.getString(ctx, "edgeimage8"));
        } finally {
            // Stops the server in finally so a failed assertion does not leave its port open for
            // later tests.
            server.stop(0);
        }
    }
}
