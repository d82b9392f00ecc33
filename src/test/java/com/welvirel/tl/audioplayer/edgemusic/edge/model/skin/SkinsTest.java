/*
 * Runs the skin flows as a user would. The flows are SkinActivity's layout list and image grid,
 * the gallery pick and crop, PreviewSkinActivity's blur and alpha bars, and SetNowStyleActivity's
 * now-playing image, with every save gated by BillingManager's ownership of PRO. The helpers chain
 * in the user's order: layout opens a grid, cell taps a cell, answerPick returns a picture to the
 * chooser, crop waits for the image before cropping, and preview builds the activity that was
 * started. Results are read from PreferenceStore keys formed from IMAGE_, ALPHA_, BLUR_ or OPA_
 * and the layout name. After each test the ownership is reset, so a paid state never carries over.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;
import com.welvirel.tl.audioplayer.edgemusic.Host;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.BillingManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;
import com.welvirel.tl.audioplayer.edgemusic.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Skins: a layout, a background, its preview, and saving behind the pro check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinsTest {
    /**
     * The product id whose ownership decides whether Done saves. Each test sets it to owned or
     * not, and unpaid() clears it.
     */
    private static final String PRO = "welvirel_prover";

    /** The host's part: Picasso's provider, the camera allowed, and a gallery app that answers the pick intent. */
    @Before
    public void host() throws Exception {
        // Registers Picasso's provider so that Picasso has the application context it needs when
        // the grid loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, "picasso");
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName gallery = new ComponentName("org.gallery", "org.gallery.Pick");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(gallery, filter);
    }

    @After
    public void unpaid() {
        // Runs after every test, including a failed one, so a paid state never leaks into the
        // next.
        BillingManager.setOwnedForTest(PRO, false);
    }

    /** A 300x400 picture on the device, as the gallery hands it over. */
    private static Uri picture() throws Exception {
        File f = new File(Host.app().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            image(300, 400).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private static Bitmap image(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 80, 20));
        return b;
    }

    private static SkinActivity skins(Intent intent) {
        // setup() runs the activity through create, start and resume, so its views exist and
        // respond to clicks.
        return Robolectric.buildActivity(SkinActivity.class, intent).setup().get();
    }

    /** Taps a layout entry; the grid slides in. */
    private static GridView layout(SkinActivity skins, int entry) {
        skins.findViewById(entry).performClick();
        // Gives the slide animation time to finish; checking sooner would see the grid before it
        // becomes visible.
        Host.idleFor(300);
        GridView grid = skins.findViewById(R.id.grid_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        return grid;
    }

    private static View cell(GridView grid, int position) {
        // getView builds a fresh cell that is not attached to the grid. Clicking it fires the
        // adapter's listener, and the same view is returned so callers can read its labels
        // afterwards.
        View cell = grid.getAdapter().getView(position, null, grid);
        cell.performClick();
        return cell;
    }

    /** The gallery answers the pick with a picture. */
    private static void answerPick(Activity a) throws Exception {
        // Consumes the started activity, so each pick can be answered only once. The chooser
        // action shows that the pick is wrapped in a chooser.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Delivers the result through the activity's onActivityResult, with the picture's Uri as
        // the data.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
    }

    private static void crop(SkinActivity skins) throws Exception {
        // The picture reaches the crop view asynchronously, so the crop is pressed only once the
        // view has a drawable.
        Host.await(() -> skins.cropImageView.getDrawable() != null);
        skins.findViewById(R.id.btn_crop).performClick();
    }

    private static PreviewSkinActivity preview(Intent intent) {
        // Checks that the started intent targets the preview before it is used to build one, so a
        // wrong destination fails here.
        assertEquals(PreviewSkinActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewSkinActivity.class, intent).setup().get();
    }

    private static void blur(PreviewSkinActivity p, int value) throws Exception {
        // Keeps the old reference so that the wait below ends only when the blur has put a new
        // bitmap object in place.
        Bitmap before = p.currentBitmap;
        p.blurSeekBar.setProgress(value);
        p.onStopTrackingTouch(p.blurSeekBar);
        Host.await(() -> p.currentBitmap != before && p.currentBitmap != null);
    }

    private static String store(String key) {
        // A key that was never written reads back as "", which the save checks use as "nothing
        // saved".
        return PreferenceStore.getString(Host.app(), key);
    }

    @Test
    public void pickCropPreviewAndSaveWhenPro() throws Exception {
        SkinActivity skins = skins(null);
        // Cell 0 of the grid is the gallery pick, which is why answerPick follows.
        cell(layout(skins, R.id.skin_music_layout), 0);
        answerPick(skins);
        crop(skins);
        // Leaves time for the crop result to be handled and for the preview to be started.
        Host.idleFor(500);
        Intent shown = shadowOf(skins).getNextStartedActivity();
        PreviewSkinActivity p = preview(shown);
        assertEquals(View.VISIBLE, p.musicLayout.getVisibility());
        assertEquals(View.GONE, p.opacityLayout.getVisibility());
        // The preview holds the crop at width 1080, while the copy saved at 368 is 108 wide, a
        // tenth of that.
        assertEquals(1080, p.currentBitmap.getWidth());
        blur(p, 5);
        p.alphaSeekBar.setProgress(30);
        // Alpha progress maps to view alpha as a percentage: 30 gives 0.3.
        assertEquals(0.3f, p.floatingBgSmall.getAlpha(), 0.001f);

        // Unpaid: the pro dialog, nothing saved; its OK opens the store listing.
        p.doneButton.performClick();
        assertFalse(p.isFinishing());
        assertEquals("", store("IMAGE_MUSIC_LAYOUT_BITMAP"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        Host.idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(p).getNextStartedActivity().getAction());

        BillingManager.setOwnedForTest(PRO, true);
        p.doneButton.performClick();
        assertTrue(p.isFinishing());
        // -1 under IMAGE_MUSIC_LAYOUT marks a saved bitmap; a preset saves its drawable id under
        // the same key instead, as in eachLayoutSavesUnderItsOwnKeys.
        assertEquals(-1, PreferenceStore.getInt(p, "IMAGE_MUSIC_LAYOUT"));
        assertEquals(108, PreferenceStore.getBitmap(p, "IMAGE_MUSIC_LAYOUT_BITMAP").getWidth());
        assertEquals(30, PreferenceStore.getInt(p, "ALPHA_MUSIC_LAYOUT"));
        assertEquals(5, PreferenceStore.getInt(p, "BLUR_MUSIC_LAYOUT"));
        // Cancel, and Back, keep the stored alpha, whichever bar was touched.
        PreviewSkinActivity cancelled = preview(shown);
        // Only the blur bar is touched, yet the alpha saved as 30 must survive both Cancel and
        // Back.
        cancelled.onStartTrackingTouch(cancelled.blurSeekBar);
        cancelled.cancelButton.performClick();
        assertEquals(30, PreferenceStore.getInt(p, "ALPHA_MUSIC_LAYOUT"));
        PreviewSkinActivity back = preview(shown);
        back.onStartTrackingTouch(back.blurSeekBar);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(30, PreferenceStore.getInt(p, "ALPHA_MUSIC_LAYOUT"));

        // Back steps from the grid to the layout list, and from there leaves.
        skins.onBackPressed();
        Host.idleFor(300);
        // The layout list is showing again, so the first Back closes only the grid.
        assertEquals(View.VISIBLE, skins.actionContainer.getVisibility());
        skins.onBackPressed();
        assertTrue(skins.isFinishing());
    }

    @Test
    public void chooseCropAndSaveTheNowPlayingImageWhenPro() throws Exception {
        // Style 1 is the one whose custom image is chosen through the crop.
        Intent start = new Intent(Host.app(), SetNowStyleActivity.class).putExtra("style", 1);
        SetNowStyleActivity style = Robolectric.buildActivity(SetNowStyleActivity.class, start).setup().get();
        style.findViewById(R.id.set_image_custom).performClick();
        assertTrue(style.customRadio.isChecked());
        style.chooseImageText.performClick();
        answerPick(style);
        // SetNowStyleActivity starts SkinActivity with the picked picture. Its hidden layout list
        // shows that it goes straight to cropping.
        SkinActivity skins = skins(shadowOf(style).getNextStartedActivity());
        assertEquals(View.GONE, skins.actionContainer.getVisibility());
        crop(skins);
        // Here the crop finishes SkinActivity instead of opening a preview.
        assertTrue(skins.isFinishing());

        // onResume is called by hand so that the style screen reloads its preview from the crop
        // just stored.
        style.onResume();
        Bitmap shown = ((BitmapDrawable) style.previewImageFull.getDrawable()).getBitmap();
        assertEquals(1000, shown.getWidth());

        // Unpaid: the upgrade prompt, nothing saved.
        style.doneButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The key is spelled NOW_IMMAGE_FULL_BYTE, as the app uses it.
        assertEquals("", store("NOW_IMMAGE_FULL_BYTE"));

        BillingManager.setOwnedForTest(PRO, true);
        style.doneButton.performClick();
        // 2 records the custom image; circleStyleTakesTheNowLayoutBackground shows that 1 records
        // the default.
        assertEquals(2, PreferenceStore.getInt(style, "STYLE_NOW_IMAGE_DEFAULT"));
        assertEquals(1, PreferenceStore.getInt(style, "STYLE_NOW"));
        assertEquals(1000, PreferenceStore.getBitmap(style, "NOW_IMMAGE_FULL_BYTE").getHeight());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Intent nowPlaying = shadowOf(style).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), nowPlaying.getComponent().getClassName());
        // The flags are compared for equality, so any flag added or removed would fail.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, nowPlaying.getFlags());
        assertTrue(style.isFinishing());
        // Opened again, only the custom choice is checked, its preview shows, and Done keeps it.
        SetNowStyleActivity again = Robolectric.buildActivity(SetNowStyleActivity.class, start).setup().get();
        assertTrue(again.customRadio.isChecked());
        assertFalse(again.defaultRadio.isChecked());
        assertEquals(View.VISIBLE, again.previewContainer.getVisibility());
        again.doneButton.performClick();
        assertEquals(2, PreferenceStore.getInt(style, "STYLE_NOW_IMAGE_DEFAULT"));
    }

    /** A preset at blur 0 is kept as its drawable id, under the keys of the layout that was picked. */
    @Test
    public void eachLayoutSavesUnderItsOwnKeys() throws Exception {
        // Ownership is set once before the loop, so every Done in it saves.
        BillingManager.setOwnedForTest(PRO, true);
        SkinActivity skins = skins(null);
        // entries and names are parallel arrays: the entry at index i is saved under the name at
        // index i.
        int[] entries = {R.id.skin_music_layout, R.id.skin_now_playing, R.id.skin_edge, R.id.skin_edge_main_screen};
        String[] names = {"MUSIC", "NOW", "EDGE", "EDGE_MAIN"};
        for (int i = 0; i < 4; i++) {
            // Cell 2 is a preset; its position is stored as text under pos_image_check, and its
            // drawable id is bg3.
            cell(layout(skins, entries[i]), 2);
            assertEquals("2", store("pos_image_check"));
            PreviewSkinActivity p = preview(shadowOf(skins).getNextStartedActivity());
            // The first two layouts, music and now playing, hide the opacity bar, and the two edge
            // layouts show it.
            assertEquals(i < 2 ? View.GONE : View.VISIBLE, p.opacityLayout.getVisibility());
            p.alphaSeekBar.setProgress(30);
            p.opacitySeekBar.setProgress(60);
            p.doneButton.performClick();
            assertTrue(p.isFinishing());
            // For i 2 the key is "_EDGE_LAYOUT", which gives IMAGE_EDGE_LAYOUT, BLUR_EDGE_LAYOUT
            // and so on.
            String key = "_" + names[i] + "_LAYOUT";
            // A preset at blur 0 keeps its drawable id and clears the _URI key.
            assertEquals(R.drawable.bg3, PreferenceStore.getInt(p, "IMAGE" + key));
            assertEquals("", store("IMAGE" + key + "_URI"));
            assertEquals(0, PreferenceStore.getInt(p, "BLUR" + key));
            // The edge layout's alpha and opacity are saved to AppSettings and not to
            // PreferenceStore.
            if (i == 2) {
                // The panel reads these as percentages.
                assertEquals(30, AppSettings.getInstance().readInt(AppSettings.PrefKey.FLOAT_ALPHA));
                assertEquals(60, AppSettings.getInstance().readInt(AppSettings.PrefKey.BG_OPA));
            } else {
                assertEquals(30, PreferenceStore.getInt(p, "ALPHA" + key));
            }
            // The edge layouts stop the panel so that it starts again with the new skin.
            Intent stopped = shadowOf(Host.app()).getNextStoppedService();
            // For the first two layouts no service stop is recorded, so stopped is null.
            assertEquals(i < 2 ? null : MainService.class.getName(), stopped == null ? null : stopped.getComponent().getClassName());
            // SERVICE_ON is never written for the first two layouts and becomes "false" once an
            // edge layout stops the panel.
            assertEquals(i < 2 ? "" : "false", store("SERVICE_ON"));
            skins.onBackPressed();
            Host.idleFor(300);
        }
        // OPA_ is checked only after the loop, for the last layout, which saved its 60.
        assertEquals(60, PreferenceStore.getInt(skins, "OPA_EDGE_MAIN_LAYOUT"));
    }

    /** The wallpaper (none: nothing opens) and a blurred preset are saved as the bitmap shown. */
    @Test
    @Config(shadows = Host.Wallpaper.class)
    public void wallpaperAndBlurredPresetSaveTheBitmap() throws Exception {
        BillingManager.setOwnedForTest(PRO, true);
        SkinActivity skins = skins(null);
        GridView grid = layout(skins, R.id.skin_edge_main_screen);
        cell(grid, 1);
        // With no wallpaper set, the sleep and idle give any background load time to start
        // something. The null check then shows that nothing opened.
        Thread.sleep(200);
        Host.idle();
        assertNull(shadowOf(skins).getNextStartedActivity());

        // The wallpaper is set through the Host.Wallpaper shadow, so the second tap on cell 1
        // finds a bitmap.
        WallpaperManager.getInstance(Host.app()).setBitmap(image(400, 600));
        cell(grid, 1);
        // peekNextStartedActivity waits without consuming, so the next line can still take the
        // intent.
        Host.await(() -> shadowOf(skins).peekNextStartedActivity() != null);
        PreviewSkinActivity p = preview(shadowOf(skins).getNextStartedActivity());
        assertEquals("1", store("pos_image_check"));
        // Done before its blur has finished saves nothing, though the unblurred background is there.
        p.blurSeekBar.setProgress(2);
        p.onStopTrackingTouch(p.blurSeekBar);
        // Done is pressed while the blur is still running, so the preview must stay open.
        p.doneButton.performClick();
        assertFalse(p.isFinishing());
        Host.await(() -> p.currentBitmap != null);
        // Blurred, then set back to zero: the stored background is saved unblurred.
        blur(p, 3);
        // After a finished blur the bar is set back to 0, and the save then uses the unblurred
        // background.
        p.blurSeekBar.setProgress(0);
        p.onStopTrackingTouch(p.blurSeekBar);
        p.doneButton.performClick();
        assertEquals(8, PreferenceStore.getBitmap(p, "IMAGE_EDGE_MAIN_LAYOUT_BITMAP").getWidth());
        assertEquals(-1, PreferenceStore.getInt(p, "IMAGE_EDGE_MAIN_LAYOUT"));

        // Cell 5 is another preset. Once it is blurred it is saved as a bitmap, so IMAGE_ becomes
        // -1 instead of a drawable id.
        cell(grid, 5);
        PreviewSkinActivity blurred = preview(shadowOf(skins).getNextStartedActivity());
        blurred.blurSeekBar.setProgress(4);
        blurred.onStopTrackingTouch(blurred.blurSeekBar);
        // Done before the blur has finished saves nothing and says so.
        blurred.doneButton.performClick();
        assertFalse(blurred.isFinishing());
        assertEquals(blurred.getString(R.string.blur_not_ready), ShadowToast.getTextOfLatestToast());
        Host.await(() -> blurred.currentBitmap != null);
        blurred.doneButton.performClick();
        assertEquals(-1, PreferenceStore.getInt(p, "IMAGE_EDGE_MAIN_LAYOUT"));
        // The saved bitmap has the width of the blurred bitmap that was shown.
        assertEquals(blurred.currentBitmap.getWidth(), PreferenceStore.getBitmap(p, "IMAGE_EDGE_MAIN_LAYOUT_BITMAP").getWidth());
    }

    /** A download cell asks for storage, downloads from the list's address, then previews the file; a failed one says so. */
    @Test
    public void downloadCellsFetchThenPreview() throws Exception {
        // The served body is the same PNG the gallery helper writes.
        byte[] body = Files.readAllBytes(new File(picture().getPath()).toPath());
        HttpServer server = Host.serve("/a2.jpg", body);
        try {
            BillingManager.setOwnedForTest(PRO, true);
            SkinActivity skins = skins(null);
            for (int i = 0; i < 2; i++) {
                // Overwrites the first two addresses to /a2.jpg and /a3.jpg. Only /a2.jpg is
                // served, so the cell using the first address succeeds and the other fails. The
                // file saved later is edgeimage0.jpg, so cell 6 uses index 0 and cell 7 uses index
                // 1.
                skins.imageUrls[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/a" + (i + 2) + ".jpg";
            }
            GridView grid = layout(skins, R.id.skin_now_playing);
            cell(grid, 6);
            // Without storage permission the first tap asks for it with request code 123.
            assertEquals(123, shadowOf(skins).getLastRequestedPermission().requestCode);
            // Discards whatever that first tap started, so the null check at 535 sees only what
            // the downloads start.
            shadowOf(skins).getNextStartedActivity();
            shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Cell 7 is tapped before cell 6, so both downloads run at once and the wait covers
            // both endings.
            TextView failed = cell(grid, 7).findViewById(R.id.downloading);
            TextView done = cell(grid, 6).findViewById(R.id.downloading);
            Host.await(() -> done.getVisibility() == View.GONE && failed.getText().toString().equals("Download failed"));
            // The failed cell's flag stays unset.
            assertEquals("", store("edgeimage7"));
            // A freshly built cell 6 hides its not_download mark, so the adapter now treats it as
            // downloaded.
            assertEquals(View.GONE, grid.getAdapter().getView(6, null, grid).findViewById(R.id.not_download).getVisibility());
            // Finishing a download does not open the preview; only the next tap does.
            assertNull(shadowOf(skins).getNextStartedActivity());

            cell(grid, 6);
            PreviewSkinActivity p = preview(shadowOf(skins).getNextStartedActivity());
            assertNotNull(((ImageView) p.findViewById(R.id.preview)).getDrawable());
            p.doneButton.performClick();
            // A downloaded skin is saved by its file path under _URI, with IMAGE_ set to -1.
            assertTrue(store("IMAGE_NOW_LAYOUT_URI").endsWith("/skins/edgeimage0.jpg"));
            assertEquals(-1, PreferenceStore.getInt(p, "IMAGE_NOW_LAYOUT"));
        } finally {
            server.stop(0);
        }
    }

    /** The circle style: its background comes from the skin grid for the now-playing layout; default saves no image. */
    @Test
    public void circleStyleTakesTheNowLayoutBackground() throws Exception {
        // Style 2 is the circle style, whose background comes from the skin grid and not from a
        // crop.
        Intent start = new Intent(Host.app(), SetNowStyleActivity.class).putExtra("style", 2);
        SetNowStyleActivity style = Robolectric.buildActivity(SetNowStyleActivity.class, start).setup().get();
        style.chooseBgText.performClick();
        SkinActivity skins = skins(shadowOf(style).getNextStartedActivity());
        // SkinActivity opens with layout type 2 and its grid already visible, skipping the layout
        // list.
        assertEquals(2, skins.layoutType);
        GridView grid = skins.findViewById(R.id.grid_view);
        assertEquals(View.VISIBLE, grid.getVisibility());

        BillingManager.setOwnedForTest(PRO, true);
        cell(grid, 4);
        preview(shadowOf(skins).getNextStartedActivity()).doneButton.performClick();
        style.onResume();
        // Cell 4 gives bg5, just as cell 2 gave bg3 in eachLayoutSavesUnderItsOwnKeys.
        assertEquals(R.drawable.bg5, shadowOf(style.previewImageFull.getDrawable()).getCreatedFromResId());

        style.findViewById(R.id.set_image_default).performClick();
        style.doneButton.performClick();
        // Choosing default saves 1 here, against 2 for a custom image.
        assertEquals(1, PreferenceStore.getInt(style, "STYLE_NOW_IMAGE_DEFAULT"));
        assertEquals(2, PreferenceStore.getInt(style, "STYLE_NOW"));
        assertTrue(style.isFinishing());
    }
}
