/*
 * Launches the app as a user would under Robolectric, with native graphics, and reports what its
 * first screen shows. Device state is prepared first, then MainActivity is built from Host's
 * launch intent and idled. The tab titles and the selected page are printed, the decor view is
 * drawn to a PNG, and only then are the tab count and the selected page asserted.
 */
package com.welvirel.tl.audioplayer.edgemusic;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app started as a user starts it, with Robolectric as its host: the launcher, then the main
 * screen. The device's part is done here: songs and a playlist in the media store, a wallpaper,
 * the overlay permission, the player service that the app starts. Prints what the screen shows and
 * saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Wallpaper.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.mediaStore();
        long first = Host.song("Morning", "Ann", "Days", "Pop", 200000);
        long second = Host.song("Evening", "Bob", "Nights", "Jazz", 180000);
        // The playlist is given the second song first, so its order differs from the order the
        // songs were inserted.
        Host.playlist("Mix", second, first);
        Bitmap wallpaper = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.rgb(40, 90, 160));
        // The WallpaperManager call goes through the Host.Wallpaper shadow named in @Config, so
        // the bitmap is stored in the shadow and not on a device.
        WallpaperManager.getInstance(Host.app()).setBitmap(wallpaper);
        ShadowSettings.setCanDrawOverlays(true);
        // Every piece of device state is set before the activity is built, so whatever the main
        // screen loads on creation already finds it.
        Host.player();

        Intent main = Host.launch(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
        // Runs the work posted during setup so that the tabs and the pager hold their final state
        // before they are read.
        Host.idle();

        TabLayout tabs = activity.findViewById(R.id.id_tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The separator is added only before titles after the first, so three tabs print as "A
            // | B | C" with nothing trailing.
            titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        ViewPager pager = activity.findViewById(R.id.view_pager);
        System.out.println("Tabs: " + titles);
        System.out.println("Selected page: " + activity.pagerAdapter.getTitle(pager.getCurrentItem()));

        View screen = activity.getWindow().getDecorView();
        // Sizes the picture from the decor view after visible(); a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target directory does not exist.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
        // The asserts come last so the printout and the picture are produced even when they fail.
        assertEquals(7, tabs.getTabCount());
        assertEquals("Edge", activity.pagerAdapter.getTitle(pager.getCurrentItem()));
    }
}
