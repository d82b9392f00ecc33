/*
 * Lets the user pick between a default and a custom image for the now-playing screen and saves
 * that choice to PreferenceStore once a pro unlock is confirmed. onCreate wires the two option
 * rows, the image and background pickers and the done button to onClick. It then restores the
 * saved default/custom choice and reads a "style" extra into styleType. onResume reloads the image
 * bytes stored under CROP_IMAGE_NOW_STYLE into sourceBitmap and refreshes the previews. The done
 * branch of onClick writes that bitmap's bytes under a key that depends on styleType.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.BillingManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.ads.AdManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.DefaultBgLoadTask;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.nowPlaying.NowPlayingActivity;
import com.squareup.picasso.Picasso;

public class SetNowStyleActivity extends AppCompatActivity
        implements View.OnClickListener {
    ImageView doneButton, previewImageCircle, previewImageFull;
    RadioButton defaultRadio, customRadio;
    TextView chooseImageText, chooseBgText;
    ScrollView previewContainer;
    BillingManager licenseChecker;
    Bitmap sourceBitmap;
    Bitmap circleBitmap;
    /**
     * Set to 1 or 2 only when the launching intent carries a "style" extra; otherwise it stays 0,
     * which the done handler treats like 2 (STYLE_NOW 2 and circle bytes).
     */
    int styleType;
    private AdManager adManager = new AdManager();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            // The request code is not checked, so any successful result is forwarded. With no URI,
            // SkinActivity opens without the "imageuri" extra, just as the background picker opens
            // it.
            Uri uriImage = data.getData();
            Intent i = new Intent(getApplicationContext(), SkinActivity.class);
            i.setAction("INTENT_NOW");
            if (uriImage != null)
                i.putExtra("imageuri", uriImage.toString());

            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        // Ads are reset before the activity is left by the back key.
        adManager.resetAds();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The radios sit inside separate rows, so each row tap checks one radio and unchecks
            // the other by hand; the preview area shows only for the custom choice.
            case R.id.set_image_default:
                defaultRadio.setChecked(true);
                customRadio.setChecked(false);
                previewContainer.setVisibility(View.GONE);
                break;
            case R.id.set_image_custom:
                defaultRadio.setChecked(false);
                customRadio.setChecked(true);
                previewContainer.setVisibility(View.VISIBLE);
                break;
            case R.id.text_choose_image:
                startActivityForResult(ImageUtils.buildPickImageIntent(getApplicationContext()), 200);
                break;
            case R.id.text_choose_bg:

                Intent i = new Intent(getApplicationContext(), SkinActivity.class);
                i.setAction("INTENT_NOW");
                startActivity(i);
                break;
            case R.id.done_setimage:
                // Without the pro unlock only the upgrade prompt appears and nothing is stored.
                if (!licenseChecker.isProUnlocked("welvirel_prover")) {
                    ImageUtils.showUpgradePrompt(licenseChecker, this);

                } else {
                    // The default choice stores the flag and STYLE_NOW and finishes; no image
                    // bytes are written and the now-playing screen is not reopened. The break
                    // leaves the switch early.
                    if (defaultRadio.isChecked()) {
                        PreferenceStore.putInt(this,
                                "STYLE_NOW_IMAGE_DEFAULT", 1);
                        if (styleType == 1) {

                            PreferenceStore.putInt(this,
                                    "STYLE_NOW", 1);

                        } else {
                            PreferenceStore.putInt(this,
                                    "STYLE_NOW", 2);
                        }
                        finish();
                        break;

                    } else {
                        PreferenceStore.putInt(this,
                                "STYLE_NOW_IMAGE_DEFAULT", 2);

                    }

                    // The custom choice stores the bytes of sourceBitmap as loaded in onResume.
                    // Style 1 uses the full-image key and any other style uses the circle key,
                    // although both receive the same bitmap.
                    if (styleType == 1) {
                        PreferenceStore.putInt(this,
                                "STYLE_NOW", 1);
                        PreferenceStore.putBytes(this,
                                "NOW_IMMAGE_FULL_BYTE", ImageUtils.toBytes(sourceBitmap));
                    } else {
                        PreferenceStore.putInt(this,
                                "STYLE_NOW", 2);
                        PreferenceStore.putBytes(this,
                                "NOW_IMMAGE_CIRCLE_BYTE", ImageUtils.toBytes(sourceBitmap));
                    }

                    Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();

                    // CLEAR_TOP with SINGLE_TOP brings an existing NowPlayingActivity to the top
                    // and removes the screens above it, so the new style is seen on return.
                    Intent intent = new Intent(this, NowPlayingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(intent);
                    finish();

                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.now_style_set_activity);
        // The billing manager is set up here because the done branch of onClick queries it.
        licenseChecker = new BillingManager(this);
        licenseChecker.attach(this);
        licenseChecker.setup();

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout layoutDefault = findViewById(R.id.set_image_default);
        LinearLayout layoutCustom = findViewById(R.id.set_image_custom);

        defaultRadio = findViewById(R.id.radio_set_image_default);
        defaultRadio.setChecked(true);
        customRadio = findViewById(R.id.radio_set_image_custom);
        customRadio.setChecked(false);

        previewContainer = findViewById(R.id.preview_container);

        doneButton = findViewById(R.id.done_setimage);
        chooseImageText = findViewById(R.id.text_choose_image);
        chooseBgText = findViewById(R.id.text_choose_bg);
        previewImageCircle = findViewById(R.id.preview_image_circle);
        previewImageFull = findViewById(R.id.preview_image_full);

        layoutDefault.setOnClickListener(this);
        layoutCustom.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        chooseImageText.setOnClickListener(this);
        chooseBgText.setOnClickListener(this);

        // A stored value of 2 (saved with a custom image) selects the custom row as a tap on it
        // does. Any other value, including a missing one, checks the default radio.
        int imageChoice = PreferenceStore.getInt(getApplicationContext(), "STYLE_NOW_IMAGE_DEFAULT");

        if (imageChoice != 2) {

            defaultRadio.setChecked(true);
        } else {

            onClick(layoutCustom);

        }
        final Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("style")) {

                // Style 1 hides the background picker and the circle preview. onResume relies on
                // that hidden circle preview to show the plain image in the full preview instead
                // of a layout background.
                if (intent.getIntExtra("style", 0) == 1) {

                    chooseBgText.setVisibility(View.GONE);
                    previewImageCircle.setVisibility(View.GONE);
                    styleType = 1;
                } else {
                    styleType = 2;

                }

            }
        }


        // The ad manager gets this activity as its context only after the views and style are set
        // up.
        adManager.setContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume, so bytes stored while another activity was in front, such as
        // SkinActivity, appear here on return.
        sourceBitmap = ImageUtils.decodeBytes(PreferenceStore.getBytes(this, "CROP_IMAGE_NOW_STYLE"));

        // A visible circle preview means styleType is not 1, so both previews are filled: the
        // circle crop and the stored layout background.
        if (previewImageCircle.getVisibility() == View.VISIBLE) {
            if (sourceBitmap != null) {
                circleBitmap = ImageUtils.cropCircle(sourceBitmap);
                previewImageCircle.setImageBitmap(circleBitmap);
            }

            try {
                // Use the stored layout background if one is set, otherwise load the default one
                if (PreferenceStore.getInt(this,
                        "ALPHA_NOW_LAYOUT") > PreferenceStore.UNSET) {

                    // Sources are tried in order: a positive resource id, then a non-empty URI
                    // string loaded by Picasso, then stored bitmap bytes, and finally the default
                    // background task. For example, IMAGE_NOW_LAYOUT 0 with a stored URI loads the
                    // URI.
                    if (PreferenceStore.getInt(this,
                            "IMAGE_NOW_LAYOUT") > 0) {
                        previewImageFull.setImageResource(PreferenceStore.getInt(this,
                                "IMAGE_NOW_LAYOUT"));
                    } else if (!PreferenceStore.getString(this,
                            "IMAGE_NOW_LAYOUT_URI").equalsIgnoreCase("")) {

                        Uri myUri = Uri.parse(PreferenceStore.getString(this,
                                "IMAGE_NOW_LAYOUT_URI"));
                        Picasso.get().load(myUri).into(previewImageFull);


                    } else if (PreferenceStore.getBytes(this,
                            "IMAGE_NOW_LAYOUT_BITMAP") != null) {
                        previewImageFull.setImageBitmap(ImageUtils.decodeBytes(PreferenceStore.getBytes(this,
                                "IMAGE_NOW_LAYOUT_BITMAP")));

                    } else {
                        new DefaultBgLoadTask(this, previewImageFull).execute();
                    }

                } else {
                    new DefaultBgLoadTask(this, previewImageFull).execute();

                }

            } catch (final Exception e) {
                // Any exception while reading these preferences falls back to the default
                // background task.
                e.printStackTrace();
                new DefaultBgLoadTask(this, previewImageFull).execute();
            }


        } else {
            // For style 1 the full preview shows the stored image itself; a null bitmap clears the
            // preview.
            previewImageFull.setImageBitmap(sourceBitmap);
        }


    }

}
