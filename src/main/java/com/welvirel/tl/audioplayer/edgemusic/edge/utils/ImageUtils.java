/*
 * Stateless static helpers for the panel and the skins; the only data they hold is the theme style
 * table. Images move between Bitmap, PNG bytes and Base64 text, with null passed through rather
 * than thrown on. Backgrounds and art are centre-cropped to the screen's aspect or to a square,
 * and theme values from the theme_values array are mapped by index to bar styles and their
 * colours. The pro purchase is reached through BillingManager.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.ThemeColor;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.BillingManager;

import java.io.ByteArrayOutputStream;

/**
 * Image, screen and theme helpers of the edge panel and the skins. Images are stored as PNG bytes,
 * and as Base64 text of those bytes, the form PreferenceStore keeps bytes in.
 */
public class ImageUtils {
    /** The product that unlocks pro. */
    public static final String PRO_PRODUCT = "welvirel_prover";

    /** The bar styles, in the order of the arrays theme_names and theme_values. */
    private static final int[] THEME_STYLES = {R.style.BarDark, R.style.BarLight, R.style.BarBlue,
            R.style.BarRed, R.style.BarGreen, R.style.BarLime, R.style.BarYellow, R.style.BarAmber};

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; 16dp at density 2.625 is 42.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The whole display in pixels, system bars included. */
    public static Point getScreenSize(Context context) {
        // Uses the real size, unlike prepareBitmap, which uses the system display metrics.
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        return point;
    }

    /** The image as PNG bytes, null for no image. */
    public static byte[] toBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the result.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The image of the given bytes, null when there are none or they are no image. */
    public static Bitmap toBitmap(byte[] data) {
        // decodeByteArray gives null for bytes that do not form an image.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Same result as toBitmap.
     */
    public static Bitmap decodeBytes(byte[] data) {
        return toBitmap(data);
    }

    /**
     * Same result as toBitmap.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        return toBitmap(data);
    }

    /** Base64 of the image's PNG bytes, null for no image. */
    public static String bitmapToString(Bitmap bitmap) {
        byte[] data = toBytes(bitmap);
        // NO_WRAP keeps the text on one line, and DEFAULT decoding in stringToBitmap reads it
        // back.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The image of bitmapToString's text, null for empty text. */
    public static Bitmap stringToBitmap(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return toBitmap(Base64.decode(text, Base64.DEFAULT));
    }

    /** A stored background cut to the screen's shape, so it fills the edge panel undistorted. */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The aspect is width over height; a 1080x1920 screen gives 0.5625.
        return cropToAspect(bitmap, (float) metrics.widthPixels / metrics.heightPixels);
    }

    /** A stored background cut to the screen's shape, for the main screen. */
    public static Bitmap processBitmap(Bitmap bitmap) {
        return prepareBitmap(bitmap);
    }

    /** Album art cut to its centre square, so it fills the square art views. */
    public static Bitmap transformBitmap(Bitmap bitmap) {
        return cropToAspect(bitmap, 1f);
    }

    /** The centre square of the image inside a circle, transparent around it. */
    public static Bitmap cropCircle(Bitmap bitmap) {
        // The side of the output is the image's shorter side; a 400x300 image gives a 300 square.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was already drawn. Drawing at the
        // negative offset centres it, which is x = -50 for the 400x300 example.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /** The centre region of the image whose width over height is the given aspect. */
    private static Bitmap cropToAspect(Bitmap bitmap, float aspect) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The width is trimmed to fit the aspect, then the height to fit that width. A 2000x1500
        // image at 0.5625 gives width min(2000, 844) = 844 and height min(1500, 1500) = 1500.
        int cropWidth = Math.min(width, Math.round(height * aspect));
        int cropHeight = Math.min(height, Math.round(cropWidth / aspect));
        // The region is centred: 2000x1500 cropped to 844x1500 starts at x 578, y 0. Math.max
        // keeps very thin images from asking for a zero-sized bitmap.
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                Math.max(1, cropWidth), Math.max(1, cropHeight));
    }

    /** The bar style of a theme value (any case); an unknown or empty value gives the first theme. */
    public static int getThemeStyle(String theme) {
        // Resolves the index through the application context that Common holds.
        return THEME_STYLES[getThemeIndex(Common.getAppContext(), theme)];
    }

    /**
     * Same result as getThemeStyle.
     */
    public static int getThemeType(String theme) {
        return getThemeStyle(theme);
    }

    /** The position of a theme value (any case) in theme_values, 0 when it is not there. */
    public static int getThemeIndex(Context context, String theme) {
        String[] values = context.getResources().getStringArray(R.array.theme_values);
        for (int i = 0; i < values.length; i++) {
            // equalsIgnoreCase is false for a null theme, so null falls through to 0.
            if (values[i].equalsIgnoreCase(theme)) {
                return i;
            }
        }
        return 0;
    }

    public static int getThemeBackgroundColor(Context context, int index) {
        return new ThemeColor(context, styleAt(index)).getBackgroundColor();
    }

    public static int getThemeTextColor(Context context, int index) {
        return new ThemeColor(context, styleAt(index)).getTextColor();
    }

    private static int styleAt(int index) {
        // An out-of-range index gets the first style instead of throwing.
        return index >= 0 && index < THEME_STYLES.length ? THEME_STYLES[index] : THEME_STYLES[0];
    }

    /** A chooser of the apps that can pick an image. */
    public static Intent buildPickImageIntent(Context context) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        return Intent.createChooser(pick, context.getString(R.string.select_image));
    }

    /** Tells that saving needs pro, and opens the store listing of pro on OK. */
    public static void showUpgradePrompt(final BillingManager billing, Activity activity) {
        // Cancel only closes the dialog; OK opens the pro listing.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.upgrade_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        billing.openStoreListing(PRO_PRODUCT);
                    }
                })
                .show();
    }

    /** Opens the store listing of pro, or only says so when pro is already owned. */
    public static void launchPurchase(BillingManager billing, Activity activity) {
        // Only the ownership check decides between the toast and the store listing.
        if (billing.isProUnlocked(PRO_PRODUCT)) {
            Toast.makeText(activity, R.string.upgrade_owned, Toast.LENGTH_LONG).show();
        } else {
            billing.openStoreListing(PRO_PRODUCT);
        }
    }
}
