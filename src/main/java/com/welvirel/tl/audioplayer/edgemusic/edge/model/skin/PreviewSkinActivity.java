/*
 * Lets the user preview a chosen background on one of four layout mock-ups, tune blur, alpha and
 * opacity with seek bars, and save the result to preferences. onCreate reads the intent action to
 * pick the image source (gallery URI, drawable resource, or a stored encoded bitmap) and the
 * TYPE_LAYOUT extra to pick the mock-up. Releasing the blur bar either reloads the plain source or
 * starts a BlurTask, whose result lands in currentBitmap. Done reads currentBitmap, so it must
 * wait for that result. Done checks the pro unlock, then saveLayoutSettings writes the keys for
 * the layout type. For types 3 and 4 it also stops MainService and sends a broadcast; Cancel and
 * Back finish without saving.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.BillingManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.ads.AdManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.BitmapBlur;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;

/**
 * The activity is its own click and seek-bar listener, so onClick and the three seek-bar callbacks
 * tell views apart by id.
 */
public class PreviewSkinActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    TextView cancelButton;
    TextView doneButton;

    EdgeLayout edgeLayout;
    EdgeMainLayout edgeMainLayout;
    View floatingBgBig;
    View floatingBgSmall;
    /**
     * Drawable id from the IMAGE_DRAWABLE extra, read only while imageSourceType is 2; it is 0
     * when the extra is missing.
     */
    int imageResId;
    /**
     * URI from the uriImage extra, read only while imageSourceType is 1.
     */
    Uri imageUri;
    // 1 = image picked from gallery, 2 = drawable resource, 3 = stored bitmap
    int imageSourceType;
    MusicLayout musicLayout;
    NowPlayingLayout nowPlayingLayout;
    /**
     * Taken from TYPE_LAYOUT with default 10. Values 1 to 4 each reveal one mock-up and select one
     * group of preference keys; any other value shows none of them and saveLayoutSettings writes
     * nothing.
     */
    int layoutType;
    int previewImageResId;
    private ImageView skinBackground;
    private ImageView previewImage;
    SeekBar blurSeekBar;
    SeekBar alphaSeekBar;
    SeekBar opacitySeekBar;
    /**
     * Alpha bar progress as a fraction, for example progress 40 gives 0.4; it starts from the
     * bar's initial progress in onCreate.
     */
    float alphaValue;
    /**
     * Set only by saveLayoutSettings for layout types 3 and 4; Done reads it to decide whether to
     * stop the service and broadcast.
     */
    boolean settingsChanged = false;
    /**
     * ALPHA_MUSIC_LAYOUT as stored when the preview opened; Cancel and Back put it back.
     */
    String storedMusicAlpha;
    // 1 = default background, 2 = cropped background
    int bgSource;
    /**
     * The image Done encodes for blurred and stored sources. onCreate fills it for stored
     * backgrounds, each blur release clears it, and BlurTask refills it.
     */
    Bitmap currentBitmap = null;
    BillingManager premiumManager;
    /**
     * Receives its context in every onResume and is reset when Cancel runs.
     */
    private AdManager adManager = new AdManager();
    LinearLayout opacityLayout;
    ConstraintLayout mainView;

    /**
     * Raw AsyncTask whose two callbacks forward to typed helpers. Only progress is captured at
     * creation; imageSourceType, imageUri, imageResId and bgSource are read from the activity when
     * the task runs.
     */
    private class BlurTask extends AsyncTask {
        private float scale = 0.1f;
        private int progress;

        BlurTask(int progress) {
            this.progress = progress;
        }

        protected Bitmap runInBackground(Void... voidArr) {
            return buildBlurredBitmap();
        }

        /**
         * Blur always uses scale 0.1 with the bar's progress as radius. The source is read
         * again from its origin each time, so repeated blurs never stack.
         */
        private Bitmap buildBlurredBitmap() {
            Bitmap bitmap = null;
            try {
                if (imageSourceType == 1) {
                    // A gallery image is loaded in full through the content resolver on every run
                    // before it is blurred.
                    bitmap = BitmapBlur.blur(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri), scale, progress);
                } else if (imageSourceType == 2) {
                    Drawable d = getDrawable(imageResId);
                    if (d == null) {
                        return null;
                    }
                    // The resource must be a BitmapDrawable; any other drawable type throws
                    // ClassCastException, which the catch below turns into null.
                    bitmap = ((BitmapDrawable) d).getBitmap();
                    if (bitmap == null) {
                        return bitmap;
                    }
                    bitmap = BitmapBlur.blur(bitmap, scale, progress);
                } else if (bgSource == 1) {
                    bitmap = BitmapBlur.blur(ImageUtils.stringToBitmap(PreferenceStore.getString(getApplicationContext(), "ACTION_DEF_BG")), scale, progress);
                } else {
                    bitmap = BitmapBlur.blur(ImageUtils.stringToBitmap(PreferenceStore.getString(getApplicationContext(), "ACTION_CROP_BG")), scale, progress);
                }
                return bitmap;
            } catch (Throwable th) {
                return null;
            }
        }

        /**
         * Only a non-null result replaces the preview. A failed or empty blur leaves the previous
         * image and clears currentBitmap, so that Done does not save a stale image.
         */
        protected void applyBlurredBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // skinBackground shows the image only for layout types 1 and 2, matching what
                // onCreate does.
                if (layoutType == 1 || layoutType == 2) {
                    skinBackground.setImageBitmap(bitmap);
                }
                previewImage.setImageBitmap(bitmap);
            }
            currentBitmap = bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because the only caller passes a Void array; its contents are not
            // used.
            return runInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyBlurredBitmap((Bitmap) o);
        }
    }

    /**
     * Shows the activity_donate view with Cancel and Ok; Ok asks the manager to open the store
     * listing for "welvirel_prover". The passed context only inflates the view, while the dialog
     * itself is built on the activity. Any exception while building or showing is printed and
     * swallowed, and the user stays on the preview.
     */
    private void showProverDialog(final BillingManager manager, Context context) {
        try {
            View dialogView = View.inflate(context, R.layout.activity_donate, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        manager.openStoreListing("welvirel_prover");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialogInterface.dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes, for the current layout type, the bar values and then the image in one of three
     * forms: a resource id, a URI, or an encoded bitmap from currentBitmap. A -1 resource id or a
     * null URI marks the form not in use. Example: layout 1, drawable source, blur 5 writes
     * IMAGE_MUSIC_LAYOUT -1, a null URI, and the encoded blurred bitmap.
     */
    private void saveLayoutSettings() {
        if (layoutType == 1) {
            PreferenceStore.putInt(this, "ALPHA_MUSIC_LAYOUT", alphaSeekBar.getProgress());
            PreferenceStore.putInt(this, "BLUR_MUSIC_LAYOUT", blurSeekBar.getProgress());
            if (imageSourceType == 1) {
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT", -1);
                // With no blur only the URI is written; the _BITMAP key keeps whatever it held
                // before.
                if (blurSeekBar.getProgress() == 0) {
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI", imageUri.toString());
                } else {
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI", null);
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
                }
            } else if (imageSourceType == 2) {
                PreferenceStore.putString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI", null);
                if (blurSeekBar.getProgress() == 0) {
                    PreferenceStore.putInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT", imageResId);
                    // This return skips nothing, since the chain ends after it; types 3 and 4
                    // reach the same result with an else branch.
                    return;
                }
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT", -1);
                PreferenceStore.putString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
            } else if (imageSourceType == 3) {
                PreferenceStore.putString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI", null);
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT", -1);
                PreferenceStore.putString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
            }
        } else if (layoutType == 2) {
            PreferenceStore.putInt(this, "ALPHA_NOW_LAYOUT", alphaSeekBar.getProgress());
            PreferenceStore.putInt(this, "BLUR_NOW_LAYOUT", blurSeekBar.getProgress());
            if (imageSourceType == 1) {
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_NOW_LAYOUT", -1);
                if (blurSeekBar.getProgress() == 0) {
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_NOW_LAYOUT_URI", imageUri.toString());
                } else {
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_NOW_LAYOUT_URI", null);
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_NOW_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
                }
            } else if (imageSourceType == 2) {
                PreferenceStore.putString(getApplicationContext(), "IMAGE_NOW_LAYOUT_URI", null);
                if (blurSeekBar.getProgress() == 0) {
                    PreferenceStore.putInt(getApplicationContext(), "IMAGE_NOW_LAYOUT", imageResId);
                    return;
                }
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_NOW_LAYOUT", -1);
                PreferenceStore.putString(getApplicationContext(), "IMAGE_NOW_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
            } else if (imageSourceType == 3) {
                PreferenceStore.putString(getApplicationContext(), "IMAGE_NOW_LAYOUT_URI", null);
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_NOW_LAYOUT", -1);
                PreferenceStore.putString(getApplicationContext(), "IMAGE_NOW_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
            }
        } else if (layoutType == 3) {
            settingsChanged = true;
            // Type 3 keeps alpha and opacity in AppSettings as floats of the raw 0 to 100
            // progress, not as fractions; progress 60 is stored as 60.0.
            AppSettings.getInstance().putFloat(AppSettings.PrefKey.FLOAT_ALPHA, alphaSeekBar.getProgress());
            AppSettings.getInstance().putFloat(AppSettings.PrefKey.BG_OPA, opacitySeekBar.getProgress());
            PreferenceStore.putInt(this, "BLUR_EDGE_LAYOUT", blurSeekBar.getProgress());
            if (imageSourceType == 1) {
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_EDGE_LAYOUT", -1);
                if (blurSeekBar.getProgress() == 0) {
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_LAYOUT_URI", imageUri.toString());
                } else {
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_LAYOUT_URI", null);
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
                }
            } else if (imageSourceType == 2) {
                PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_LAYOUT_URI", null);
                if (blurSeekBar.getProgress() == 0) {
                    PreferenceStore.putInt(getApplicationContext(), "IMAGE_EDGE_LAYOUT", imageResId);
                } else {
                    PreferenceStore.putInt(getApplicationContext(), "IMAGE_EDGE_LAYOUT", -1);
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
                }
            } else if (imageSourceType == 3) {
                PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_LAYOUT_URI", null);
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_EDGE_LAYOUT", -1);
                PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
            }
        } else if (layoutType == 4) {
            settingsChanged = true;
            // Type 4 stores its three bar values as ints in PreferenceStore instead.
            PreferenceStore.putInt(this, "ALPHA_EDGE_MAIN_LAYOUT", alphaSeekBar.getProgress());
            PreferenceStore.putInt(this, "BLUR_EDGE_MAIN_LAYOUT", blurSeekBar.getProgress());
            PreferenceStore.putInt(this, "OPA_EDGE_MAIN_LAYOUT", opacitySeekBar.getProgress());
            if (imageSourceType == 1) {
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT", -1);
                if (blurSeekBar.getProgress() == 0) {
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT_URI", imageUri.toString());
                } else {
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT_URI", null);
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
                }
            } else if (imageSourceType == 2) {
                PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT_URI", null);
                if (blurSeekBar.getProgress() == 0) {
                    PreferenceStore.putInt(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT", imageResId);
                } else {
                    PreferenceStore.putInt(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT", -1);
                    PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
                }
            } else if (imageSourceType == 3) {
                PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT_URI", null);
                PreferenceStore.putInt(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT", -1);
                PreferenceStore.putString(getApplicationContext(), "IMAGE_EDGE_MAIN_LAYOUT_BITMAP", ImageUtils.bitmapToString(currentBitmap));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancel discards every change: the alpha that onStartTrackingTouch stored is put
            // back.
            case R.id.cancle_btn:
                // Only layout type 1 writes anything here, the string read in onCreate; other
                // types leave their keys as they are.
                if (layoutType == 1) {
                    PreferenceStore.putString(this, "ALPHA_MUSIC_LAYOUT", storedMusicAlpha);
                }
                adManager.resetAds();
                finish();
                return;
            case R.id.done_btn:
                // Without the unlock, Done shows the dialog and stays on the preview without
                // saving.
                if (!premiumManager.isProUnlocked("welvirel_prover")) {
                    showProverDialog(premiumManager, getApplicationContext());
                    return;
                }
                // A blur that has not finished, or has failed, leaves no image to save.
                if (blurSeekBar.getProgress() > 0 && currentBitmap == null) {
                    Toast.makeText(this, R.string.blur_not_ready, Toast.LENGTH_SHORT).show();
                    return;
                }
                saveLayoutSettings();
                if (settingsChanged) {
                    // Saving an edge layout stops MainService, sets NOTI_SERVICE and SERVICE_ON to
                    // "false", and broadcasts ACTION_UPDATE_SETTING_UI.
                    getApplicationContext().stopService(new Intent(getApplicationContext(), MainService.class));
                    PreferenceStore.putString(getApplicationContext(), "NOTI_SERVICE", "false");
                    PreferenceStore.putString(getApplicationContext(), "SERVICE_ON", "false");
                    getApplicationContext().sendBroadcast(new Intent("ACTION_UPDATE_SETTING_UI"));
                }
                // Breaking out reaches finish() below; the default branch returns without
                // finishing for any other view id.
                break;
            default:
                return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.preview_skin);
        // Setup and the service connection start here, before any Done press, and onClick asks
        // this same manager about the unlock.
        premiumManager = new BillingManager(this);
        premiumManager.startSetup(this);
        premiumManager.connectService();
        skinBackground = findViewById(R.id.main_background_skin);
        mainView = findViewById(R.id.main_view);
        cancelButton = findViewById(R.id.cancle_btn);
        doneButton = findViewById(R.id.done_btn);
        musicLayout = findViewById(R.id.music_layout);
        edgeLayout = findViewById(R.id.edge_layout);
        opacityLayout = findViewById(R.id.layout_opacity);
        nowPlayingLayout = findViewById(R.id.nowplaying_layout);
        edgeMainLayout = findViewById(R.id.edge_main_screen);
        previewImage = findViewById(R.id.preview);
        floatingBgBig = findViewById(R.id.floating_bg_big);
        floatingBgSmall = findViewById(R.id.floating_bg_small);
        blurSeekBar = findViewById(R.id.sb_blur);
        alphaSeekBar = findViewById(R.id.sb_alpha);
        opacitySeekBar = findViewById(R.id.sb_opacity_sv);
        alphaValue = alphaSeekBar.getProgress() / 100.0f;
        // Read as a string before any touch on a bar can overwrite the key.
        storedMusicAlpha = PreferenceStore.getString(this, "ALPHA_MUSIC_LAYOUT");

        // Scale the preview to the screen's aspect ratio, leaving 200dp of vertical room
        int edgeHeight = ImageUtils.getScreenSize(getApplicationContext()).y - ImageUtils.dpToPx(getApplicationContext(), 200.0f);
        float edgeRatio = ((float) ImageUtils.getScreenSize(getApplicationContext()).x) / ((float) ImageUtils.getScreenSize(getApplicationContext()).y);
        // Example: a 1080 by 1920 screen at three pixels per dp gives height 1920 - 600 = 1320,
        // ratio 0.5625, and width 742. Only the width changes; the height comes from the layout.
        int previewWidth = (int) (edgeHeight * edgeRatio);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) previewImage.getLayoutParams();
        layoutParams.width = (previewWidth);
        previewImage.setLayoutParams(layoutParams);
        // The same LayoutParams object is then handed to the chosen mock-up too, so all of them
        // take the computed width.
        floatingBgSmall.setLayoutParams(layoutParams);
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        blurSeekBar.setOnSeekBarChangeListener(this);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        opacitySeekBar.setOnSeekBarChangeListener(this);
        Intent intent = getIntent();
        // The default of 10 matches none of the layout branches below.
        layoutType = intent.getIntExtra("TYPE_LAYOUT", 10);
        // Actions are compared ignoring case and checked in order: gallery, drawable preview,
        // default background, cropped background. An unknown action sets no image and leaves
        // imageSourceType at 0.
        if (intent == null || !intent.getAction().equalsIgnoreCase("ACTION_CHOOSE_IMAGE_FROM_GALERY")) {
            if (intent != null && intent.getAction().equalsIgnoreCase("ACTION_GO_TO_PREVIEW")) {
                imageResId = intent.getIntExtra("IMAGE_DRAWABLE", 0);
                previewImageResId = imageResId;
                previewImage.setImageResource(imageResId);
                imageSourceType = 2;
                if (layoutType == 1 || layoutType == 2) {
                    skinBackground.setImageResource(imageResId);
                }
            } else if (intent != null && intent.getAction().equalsIgnoreCase("ACTION_DEF_BG")) {
                // A stored background fills currentBitmap at once, so Done can save it at blur 0
                // without a blur task.
                currentBitmap = ImageUtils.stringToBitmap(PreferenceStore.getString(this, "ACTION_DEF_BG"));
                previewImage.setImageBitmap(currentBitmap);
                imageSourceType = 3;
                bgSource = 1;
            } else if (intent != null && intent.getAction().equalsIgnoreCase("ACTION_CROP_BG")) {
                currentBitmap = ImageUtils.stringToBitmap(PreferenceStore.getString(this, "ACTION_CROP_BG"));
                previewImage.setImageBitmap(currentBitmap);
                imageSourceType = 3;
                bgSource = 2;
            }
        } else {
            imageUri = intent.getParcelableExtra("uriImage");
            previewImage.setImageURI(imageUri);
            imageSourceType = 1;
            if (layoutType == 1 || layoutType == 2) {
                skinBackground.setImageURI(imageUri);
            }
        }
        if (layoutType == 1) {
            // Types 1 and 2 hide the opacity row, matching saveLayoutSettings, which writes no
            // opacity for them.
            opacityLayout.setVisibility(View.GONE);
            musicLayout.setVisibility(View.VISIBLE);
            musicLayout.setLayoutParams(layoutParams);
        }
        if (layoutType == 2) {
            opacityLayout.setVisibility(View.GONE);
            nowPlayingLayout.setVisibility(View.VISIBLE);
            nowPlayingLayout.setLayoutParams(layoutParams);
        }
        if (layoutType == 3) {
            opacityLayout.setVisibility(View.VISIBLE);
            edgeLayout.setVisibility(View.VISIBLE);
            edgeLayout.setLayoutParams(layoutParams);
        }
        if (layoutType == 4) {
            opacityLayout.setVisibility(View.VISIBLE);
            edgeMainLayout.setVisibility(View.VISIBLE);
            edgeMainLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Alpha and opacity change the preview live on every step, for example progress 25 gives
        // alpha 0.25; the blur bar waits for release.
        if (seekBar.getId() == R.id.sb_alpha) {
            floatingBgSmall.setAlpha(progress / 100.0f);
        }
        if (seekBar.getId() == R.id.sb_opacity_sv) {
            previewImage.setAlpha(progress / 100.0f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.setContext(this);
    }

    /** Back discards the changes, as Cancel does. */
    @Override
    public void onBackPressed() {
        // Back goes through the Cancel path, so it gets the same alpha restore, ad reset and
        // finish.
        onClick(cancelButton);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // For layout type 1, touching any of the three bars writes that bar's current progress
        // into ALPHA_MUSIC_LAYOUT.
        if (layoutType == 1) {
            PreferenceStore.putInt(this, "ALPHA_MUSIC_LAYOUT", seekBar.getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // alphaValue changes only when the alpha bar is released. Until then it keeps the bar's
        // starting value, and that value is what the blur bar applies below.
        if (seekBar.getId() == R.id.sb_alpha) {
            alphaValue = seekBar.getProgress() / 100.0f;
        }
        if (seekBar.getId() == R.id.sb_blur) {
            // floatingBgBig takes alphaValue on every blur release, whether or not a task is
            // started.
            floatingBgBig.setAlpha(alphaValue);
            // Blur 0 reloads the unblurred source directly instead of running a task. A stored
            // background is also read again into currentBitmap, which is what gets saved.
            if (seekBar.getProgress() == 0) {
                if (imageSourceType == 1) {
                    if (layoutType == 1 || layoutType == 2) {
                        skinBackground.setImageURI(imageUri);
                    }
                    // Neither the gallery branch nor the drawable branch touches currentBitmap, so
                    // it stays null from any earlier blur; at blur 0 saveLayoutSettings stores the
                    // URI or the resource id for them instead.
                    previewImage.setImageURI(imageUri);
                } else if (imageSourceType == 2) {
                    if (layoutType == 1 || layoutType == 2) {
                        skinBackground.setImageResource(imageResId);
                    }
                    previewImage.setImageResource(imageResId);
                } else if (imageSourceType == 3) {
                    currentBitmap = ImageUtils.stringToBitmap(PreferenceStore.getString(this, bgSource == 1 ? "ACTION_DEF_BG" : "ACTION_CROP_BG"));
                    previewImage.setImageBitmap(currentBitmap);
                }
            } else {
                // Each release of the blur bar starts a new task. execute() on the default
                // executor runs them one after another, so the result from the last release is
                // applied last and ends up in currentBitmap. Until one has, Done has no image.
                currentBitmap = null;
                new BlurTask(seekBar.getProgress()).execute(new Void[0]);
            }
        }
    }
}
