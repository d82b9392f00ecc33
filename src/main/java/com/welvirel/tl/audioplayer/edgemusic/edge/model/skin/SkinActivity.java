/*
 * Lets the user pick a background skin for one of four player layouts. The screen opens on four
 * layout texts; tapping one records a layout number and slides in a thumbnail grid built by
 * SkinAdapter, whose taps come back through GridItemClickListener. A grid pick leads to one of
 * four things: a gallery chooser and crop view, a blurred copy of the system wallpaper, a preset
 * drawable, or a background that is downloaded once and later read from storage. Most of these end
 * by saving bytes or a position in PreferenceStore and starting PreviewSkinActivity with the
 * layout number. Back steps through the crop view, the grid and the layout list in reverse order
 * before leaving, and an INTENT_NOW launch skips the layout list and fixes the layout to 2.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.ads.AdManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.BitmapBlur;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.download.ImageDownloadTask;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.download.StorageFiles;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.List;

public class SkinActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * True only while cropping an image handed in by an INTENT_NOW launch; onCropImageClick then
     * saves the crop and finishes instead of opening the preview.
     */
    boolean hasIntentImage = false;
    /**
     * Set by onClick (1 music layout, 2 now playing, 3 edge, 4 edge main screen) or to 2 by an
     * INTENT_NOW launch, and sent as TYPE_LAYOUT with every preview launch.
     */
    int layoutType;
    private AdManager adManager = new AdManager();
    private GridView gridView;
    SkinAdapter skinAdapter;
    GridItemClickListener itemClickListener;

    TextView musicLayoutText, nowPlayingText, edgeText, edgeMainScreenText;
    LinearLayout actionContainer;
    Animation fadeInAnim, fadeOutAnim, slideLeftAnim, rightToCenterAnim
            , slideRightAnim, leftToCenterAnim;
    private Toolbar toolbar;

    LinearLayout cropContainer;
    CropImageView cropImageView;

    /**
     * Read by the click handler only for grid positions 2 to 5, indexed directly by position;
     * entries 0 and 1 are never used.
     */
    int[] presetBackgrounds = {R.drawable.buton_strock_bg, R.drawable.bg2,

            R.drawable.bg3, R.drawable.bg4, R.drawable.bg5, R.drawable.bg2};
    /**
     * One thumbnail per grid cell, so its 22 entries set the grid size: 0 is the gallery picker, 1
     * the default wallpaper (drawn separately by the adapter, so its entry is unused), 2 to 5 are
     * presets and 6 to 21 are downloads.
     */
    int[] miniThumbnails = {R.drawable.buton_strock_bg, 0, R.drawable.bg3_mini, R.drawable.bg4_mini,
            R.drawable.bg5_mini, R.drawable.bg2_mini, R.drawable.a2_mini, R.drawable.a3_mini,
            R.drawable.a4_mini, R.drawable.a5_mini, R.drawable.a6_mini, R.drawable.a7_mini,
            R.drawable.a8_mini, R.drawable.a9_mini, R.drawable.a10_mini, R.drawable.a11_mini,
            R.drawable.a12_mini, R.drawable.a13_mini, R.drawable.a14_mini, R.drawable.a15_mini,
            R.drawable.a16_mini, R.drawable.a17_mini};
    /**
     * Sources for grid positions 6 to 21, indexed by position minus 6; the 16 entries match the 16
     * download thumbnails, so position 21 reads entry 15.
     */
    String[] imageUrls = new String[]{
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a2.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a3.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a4.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a5.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a6.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a7.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a8.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a9.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a10.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a11.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a12.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a13.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a14.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a15.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a16.jpg",
            "https://raw.githubusercontent.com/sample-author/imagebackground/master/a17.jpg"};

    /**
     * The layout list must already be hidden by the caller, since only the grid is hidden here;
     * the image loads into the cropper asynchronously.
     */
    private void showCropView(Uri imgURI) {
        gridView.setVisibility(View.GONE);
        cropImageView.setImageUriAsync(imgURI);
        cropContainer.setVisibility(View.VISIBLE);
    }

    private void navigateBack(View v) {
        onBackPressed();
    }

    /**
     * Builds a chooser from every activity that handles an image GET_CONTENT, each as an explicit
     * intent. The system documents activity becomes the main entry when present, otherwise the
     * last resolved one does, and the rest go in EXTRA_INITIAL_INTENTS. At least one activity must
     * resolve, because an empty list makes the get at index -1 throw.
     */
    public Intent createPickImageIntent() {
        Intent chooserIntent;

        List<Intent> intentList = new ArrayList<>();

        PackageManager pm = getPackageManager();
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        List<ResolveInfo> listGallery = pm.queryIntentActivities(galleryIntent, 0);
        for (ResolveInfo res : listGallery) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intentList.add(intent);
        }

        // Prefer the system document picker as the main chooser entry
        Intent mainIntent = intentList.get(intentList.size() - 1);
        for (Intent intent : intentList) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // Removing the main intent from the extra list keeps it from showing twice in the chooser.
        intentList.remove(mainIntent);

        chooserIntent = Intent.createChooser(mainIntent, "Select source");

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

        return chooserIntent;
    }

    /**
     * Only the request-200 image pick is started for a result here, so any OK result is taken as
     * an image uri and opened for cropping; a cancel leaves the grid as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            showCropView(data.getData());
        }

    }

    /**
     * Back unwinds one screen at a time: crop view to grid, then grid to layout list, and only
     * from the layout list does the activity close, after resetting ads. Each step starts the
     * slide-out first and swaps visibility 300 ms later so the outgoing animation is seen.
     */
    @Override
    public void onBackPressed() {
        if (cropContainer.getVisibility() == View.VISIBLE) {
            // Leaving the crop view ends the INTENT_NOW image crop; later crops are backgrounds.
            hasIntentImage = false;
            cropContainer.clearAnimation();
            cropContainer.startAnimation(slideRightAnim);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cropContainer.setVisibility(View.GONE);
                    gridView.clearAnimation();
                    gridView.setVisibility(View.VISIBLE);
                    gridView.startAnimation(leftToCenterAnim);
                }
            }, 300);
            return;
        }
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.clearAnimation();
            gridView.startAnimation(slideRightAnim);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gridView.setVisibility(View.GONE);
                    actionContainer.clearAnimation();
                    actionContainer.setVisibility(View.VISIBLE);
                    actionContainer.startAnimation(leftToCenterAnim);
                }
            }, 300);
        } else {
            adManager.resetAds();
            super.onBackPressed();
        }
    }

    /**
     * Shared by the four layout texts. The id switch runs at once while the grid appears only
     * after 300 ms, so layoutType is set before any grid cell can be tapped.
     */
    @Override
    public void onClick(View v) {
        actionContainer.startAnimation(slideLeftAnim);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionContainer.setVisibility(View.GONE);
                gridView.clearAnimation();
                gridView.setVisibility(View.VISIBLE);
                gridView.startAnimation(rightToCenterAnim);
            }
        }, 300);
        switch (v.getId()) {
            case R.id.skin_music_layout:
                layoutType = 1;
                break;
            case R.id.skin_now_playing:
                layoutType = 2;
                break;
            case R.id.skin_edge:
                layoutType = 3;
                break;
            case R.id.skin_edge_main_screen:
                layoutType = 4;
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skin_activity);
        adManager.attach(this);
        adManager.setContext(this);
        // Full screen is set after setContentView, on the window of this activity only.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.skin_ac));
        getSupportActionBar().setHomeButtonEnabled(true);

        // The toolbar's up arrow goes through onBackPressed, so it unwinds crop view and grid like
        // the back key.
        toolbar.setNavigationOnClickListener(view -> navigateBack(view));
        cropContainer = findViewById(R.id.container_crop);
        cropImageView = findViewById(R.id.CropImageView);

        Button cropBtn = findViewById(R.id.btn_crop);
        cropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCropImageClick();
            }

        });
        // The camera permission is requested at start on API 23 and above, with request code 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        12);
            }
        }

        actionContainer = findViewById(R.id.action_container);
        musicLayoutText = findViewById(R.id.skin_music_layout);
        nowPlayingText = findViewById(R.id.skin_now_playing);
        edgeText = findViewById(R.id.skin_edge);
        edgeMainScreenText = findViewById(R.id.skin_edge_main_screen);
        gridView = findViewById(R.id.grid_view);
        itemClickListener = new GridItemClickListener();
        // The activity is passed twice: once as the context for inflation and preferences, once as
        // the activity that grid taps use to request permissions.
        skinAdapter = new SkinAdapter(this, miniThumbnails, itemClickListener, this);
        gridView.setAdapter(skinAdapter);

        musicLayoutText.setOnClickListener(this);
        nowPlayingText.setOnClickListener(this);
        edgeMainScreenText.setOnClickListener(this);
        edgeText.setOnClickListener(this);

        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        slideLeftAnim = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
        slideRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
        leftToCenterAnim = AnimationUtils.loadAnimation(this, R.anim.left_to_center);
        // All animations are loaded before the INTENT_NOW branch below, which uses
        // rightToCenterAnim and the crop views right away.
        rightToCenterAnim = AnimationUtils.loadAnimation(this, R.anim.right_to_center);

        // Start delays of 300, 600 and 900 ms make the four layout texts appear one after another.
        musicLayoutText.animate().alpha(1f).setDuration(500);
        nowPlayingText.animate().alpha(1f).setDuration(500).setStartDelay(300);
        edgeText.animate().alpha(1f).setDuration(500).setStartDelay(600);
        edgeMainScreenText.animate().alpha(1f).setDuration(500).setStartDelay(900);

        // For an INTENT_NOW launch, an imageuri extra opens the crop view straight away and no
        // extra opens the grid; both paths hide the layout list and use layout 2.
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null
                && intent.getAction().equalsIgnoreCase("INTENT_NOW")) {
            if (intent.hasExtra("imageuri")) {
                // This flag switches onCropImageClick to the save-and-finish path. The grid behind
                // the crop view is the now-playing layout's, as without an image.
                hasIntentImage = true;
                layoutType = 2;
                actionContainer.setVisibility(View.GONE);
                showCropView(Uri.parse(intent.getStringExtra("imageuri")));

            } else {
                actionContainer.setVisibility(View.GONE);
                gridView.clearAnimation();
                gridView.setVisibility(View.VISIBLE);
                gridView.startAnimation(rightToCenterAnim);
                layoutType = 2;
            }
        }

    }


    /**
     * hasIntentImage picks the outcome. Either a 1000 by 1000 crop is stored under
     * CROP_IMAGE_NOW_STYLE and the activity finishes, or a 1080 by 1980 crop is stored under
     * ACTION_CROP_BG, the grid comes back, and the preview opens with that same name as its
     * action.
     */
    public void onCropImageClick() {
        Bitmap bitmap;
        if (hasIntentImage) {
            bitmap = cropImageView.getCroppedImage(1000, 1000);
            byte[] bytes = ImageUtils.toBytes(bitmap);
            PreferenceStore.putBytes(getApplicationContext(), "CROP_IMAGE_NOW_STYLE", bytes);
            finish();
        } else {
            bitmap = cropImageView.getCroppedImage(1080, 1980);

            cropContainer.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            byte[] bytes = ImageUtils.toBytes(bitmap);
            PreferenceStore.putBytes(getApplicationContext(), "ACTION_CROP_BG", bytes);

            // The bytes are written before this delayed launch, so they are already stored when
            // the preview starts 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intentCrop = new Intent(getApplicationContext(), PreviewSkinActivity.class);
                    intentCrop.setAction("ACTION_CROP_BG");
                    intentCrop.putExtra("TYPE_LAYOUT", layoutType);
                    startActivity(intentCrop);
                }
            }, 500);
        }

    }

    /**
     * Maps grid positions to sources: 0 opens the image chooser (request 200), 1 the wallpaper
     * task, 2 to 5 a preset drawable, 6 and up a downloadable image. Picks that open a preview
     * also store pos_image_check, which the adapter reads to mark the chosen cell.
     */
    class GridItemClickListener implements SkinAdapter.OnSkinClickListener {
        @Override
        public void onItemClick(final int position, TextView downloadingText, ImageView notDownloadIcon,
                                ImageView chosenIcon, AppCompatActivity activity) {
            Intent intent;
            if (position == 0) {
                startActivityForResult(createPickImageIntent(), 200);
                return;
            }

            if (position == 1) {
                chosenIcon.setVisibility(View.VISIBLE);
                new DefaultWallpaperTask().execute();
                return;
            }
            // For example, position 3 sends presetBackgrounds[3] as IMAGE_DRAWABLE and stores 3 as
            // pos_image_check.
            if (position > 1 && position < 6) {
                chosenIcon.setVisibility(View.VISIBLE);
                PreferenceStore.putInt(getApplicationContext(), "pos_image_check", position);
                intent = new Intent(getApplicationContext(), PreviewSkinActivity.class);
                intent.setAction("ACTION_GO_TO_PREVIEW");
                intent.putExtra("IMAGE_DRAWABLE", presetBackgrounds[position]);

            } else {
                // Positions from 6 on are downloadable backgrounds
                if (PreferenceStore.getString(getApplicationContext(), "edgeimage" + position).
                        equalsIgnoreCase("true")) {
                    chosenIcon.setVisibility(View.VISIBLE);
                    PreferenceStore.putInt(getApplicationContext(), "pos_image_check", position);
                    intent = new Intent(getApplicationContext(), PreviewSkinActivity.class);

                    // The downloaded flag is keyed by grid position but the file by position minus
                    // 6: position 8 checks edgeimage8 and opens edgeimage2.jpg.
                    Uri uriImage = Uri.fromFile(StorageFiles.getFile("edgeimage" + (position - 6) + ".jpg"));
                    intent.setAction("ACTION_CHOOSE_IMAGE_FROM_GALERY");
                    intent.putExtra("uriImage", uriImage);

                } else {
                    // Without storage write permission the tap only requests it (code 123), and a
                    // later tap is needed to start the download. With permission, the
                    // not-downloaded icon is swapped for the downloading text and
                    // imageUrls[position - 6] is fetched; this tap opens no preview.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                123);
                    } else {
                        notDownloadIcon.setVisibility(View.GONE);
                        downloadingText.setVisibility(View.VISIBLE);
                        new ImageDownloadTask(imageUrls[position - 6], position,
                                "edgeimage" + (position - 6), getApplicationContext(), downloadingText).execute();
                    }
                    return;
                }
            }
            // Only the preset branch and the already-downloaded branch reach this point, and both
            // have set intent.
            intent.putExtra("TYPE_LAYOUT", layoutType);
            startActivity(intent);
        }
    }

    /**
     * Loads the current system wallpaper off the main thread, blurs it, stores it under
     * ACTION_DEF_BG and opens the preview. A null result stops at onPostExecute, though the click
     * has already shown the chosen icon.
     */
    public class DefaultWallpaperTask extends AsyncTask<Void, Void, Bitmap> {


        /**
         * Both values are passed to BitmapBlur.blur, blurScale as the scale argument and this as
         * the radius.
         */
        private int blurRadius = 3;

        private float blurScale = 0.02f;

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBlurredWallpaper();
        }

        @Override
        protected void onPostExecute(Bitmap in) {
            super.onPostExecute(in);
            if (in == null) {
                return;
            }
            // Position 1 is stored as chosen only after a blurred bitmap exists, so a failed load
            // leaves the earlier choice marked.
            PreferenceStore.putInt(getApplicationContext(), "pos_image_check", 1);
            PreferenceStore.putBytes(getApplicationContext(), "ACTION_DEF_BG", ImageUtils.toBytes(in));

            Intent intentDefault = new Intent(getApplicationContext(), PreviewSkinActivity.class);
            intentDefault.setAction("ACTION_DEF_BG");
            intentDefault.putExtra("TYPE_LAYOUT", layoutType);
            startActivity(intentDefault);

        }

        /**
         * Returns null when the wallpaper drawable or its bitmap is null. Catching Throwable also
         * turns an out-of-memory error, or the ClassCastException from a drawable that is not a
         * BitmapDrawable, into null.
         */
        private Bitmap loadBlurredWallpaper() {
            try {
                Bitmap wallpaper;
                WallpaperManager manager = WallpaperManager.getInstance(getApplicationContext());
                Drawable drawable = manager.getDrawable();
                if (drawable == null) {
                    return null;
                }
                wallpaper = ((BitmapDrawable) drawable).getBitmap();
                if (wallpaper == null) {
                    return null;
                }
                return BitmapBlur.blur(wallpaper, blurScale, blurRadius);
            } catch (Throwable oom) {
                return null;
            }
        }
    }

    /**
     * Rebuilding the cells on return makes getView reread pos_image_check, the download flags and
     * the stored default background, which this screen's taps and tasks write.
     */
    @Override
    protected void onResume() {
        super.onResume();
        skinAdapter.notifyDataSetChanged();
    }
}
