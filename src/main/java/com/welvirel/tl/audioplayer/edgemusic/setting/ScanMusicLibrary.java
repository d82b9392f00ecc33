/*
 * Settings screen for library scanning with three rows. One row rebuilds the library by storing a
 * first-launch flag and restarting at SplashActivity. The other two open dialogs that edit stored
 * integers through AppSettings. The frequency dialog picks LAUNCH_SCAN_SET from 0, 3, 5, 10 or 20
 * and resets LAUNCH_COUNT, while the condition dialog picks SCAN_CONDITION_TIME_SET from 30, 60,
 * 90, 120 or a typed value. Each dialog preselects the option matching the stored value, switches
 * radio buttons by hand when a row layout is tapped, and writes settings only when Ok is pressed.
 */
package com.welvirel.tl.audioplayer.edgemusic.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.activities.SplashActivity;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.ui.background.BackgroundHelper;

/**
 * Silences the lint warning for an activity class that is not declared in the manifest.
 */
@SuppressLint("Registered")
public class ScanMusicLibrary extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as a field so onCreate can install it as the action bar and then attach the navigation
     * listener to it.
     */
    private Toolbar toolbar;


    /**
     * The toolbar's up arrow routes here, so it behaves exactly like the system back key.
     */
    private void navigateBack(View view) {
        onBackPressed();
    }

    // Checks only the first option of the dialog
    static void selectFirstConditionOption(RadioButton button, RadioButton button1, RadioButton button2,
            RadioButton button3, RadioButton button4, View view) {
        button.setChecked(true);
        button1.setChecked(false);
        button2.setChecked(false);
        button3.setChecked(false);
        button4.setChecked(false);
    }

    // Checks only the first option of the dialog
    static void selectFirstFrequencyOption(RadioButton button, RadioButton button1, RadioButton button2,
            RadioButton button3, RadioButton button4, View view) {
        button.setChecked(true);
        button1.setChecked(false);
        button2.setChecked(false);
        button3.setChecked(false);
        button4.setChecked(false);
    }

    /**
     * Inflates a fresh layout on every call, so no checked state carries over from one opening of
     * the dialog to the next.
     */
    private void showScanConditionDialog(boolean fromSetting) {
        final View view = View.inflate(getApplicationContext(), R.layout.dialog_scan_music_condition, null);
        // These ids map to the 30, 60, 90 and 120 presets and the custom option, in that order, as
        // the load and save chains below show.
        final RadioButton check1 = view.findViewById(R.id.check1);
        final RadioButton check3 = view.findViewById(R.id.check3);
        final RadioButton check5 = view.findViewById(R.id.check5);
        final RadioButton check10 = view.findViewById(R.id.check10);
        final RadioButton check20 = view.findViewById(R.id.check20);
        LinearLayout numberOfTimeBt_1 = view.findViewById(R.id.num_1);
        LinearLayout numberOfTimeBt_3 = view.findViewById(R.id.num_3);
        LinearLayout numberOfTimeBt_5 = view.findViewById(R.id.num_5);
        LinearLayout numberOfTimeBt_10 = view.findViewById(R.id.num_10);
        LinearLayout numberOfTimeBt_20 = view.findViewById(R.id.num_20);
        final EditText otherValue = view.findViewById(R.id.other_value);
        // 60 is the default when nothing is stored, which preselects the second option.
        int timeSet = AppSettings.getInstance()
                .getInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 60);
        if (timeSet == 30){
            check1.setChecked(true);
        } else if (timeSet == 60){
            check3.setChecked(true);
        }else if (timeSet == 90){
            check5.setChecked(true);
        }else if (timeSet == 120){
            check10.setChecked(true);
        }else{
            check20.setChecked(true);
            otherValue.setText(String.valueOf(timeSet));
        }
        // Row 1 uses a separate listener class given all five buttons; rows 3 to 20 use lambdas
        // that check their own button and clear the other four.
        numberOfTimeBt_1.setOnClickListener(new ConditionClickListener(check1, check3, check5, check10, check20));
        numberOfTimeBt_3.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(true);
            check5.setChecked(false);
            check10.setChecked(false);
            check20.setChecked(false);
        });
        numberOfTimeBt_5.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(true);
            check10.setChecked(false);
            check20.setChecked(false);
        });
        numberOfTimeBt_10.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(false);
            check10.setChecked(true);
            check20.setChecked(false);
        });
        numberOfTimeBt_20.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(false);
            check10.setChecked(false);
            check20.setChecked(true);
        });

        // Attached after the initial setText above, so preloading a custom value does not fire it.
        otherValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This runs before every edit, including deletions, so any change to the field
                // selects the custom option and clears the presets.
                check1.setChecked(false);
                check3.setChecked(false);
                check5.setChecked(false);
                check10.setChecked(false);
                check20.setChecked(true);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // Only the first checked option in this chain is written, and the order matches the
        // presets from 30 up to custom.
        builder.setPositiveButton("Ok", (dialog, which) -> {
            if (check1.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 30);
            }else if (check3.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 60);
            }else if (check5.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 90);
            }else if (check10.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 120);
            }else if (check20.isChecked()){
                // An empty field stores 60 rather than keeping the earlier stored value.
                if (!otherValue.getText().toString().equalsIgnoreCase("")) {
                    // Text such as "abc", or a number beyond int range, throws and falls back to
                    // 60; any text that parses as an int is stored exactly as typed.
                    try {
                        AppSettings.getInstance()
                                .putInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET,Integer.parseInt(otherValue.getText().toString()));
                    } catch (Exception e) {
                        AppSettings.getInstance()
                                .putInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 60);
                    }
                } else {
                    AppSettings.getInstance()
                            .putInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 60);
                }
            }
            // Dismissal follows whichever write happened, including the fallback branches.
            dialog.dismiss();
        });
        builder.create();
        builder.show();
    }

    /**
     * Follows the same pattern as the condition dialog, but without a custom text field.
     */
    private void showScanFrequencyDialog() {
        final View view = View.inflate(getApplicationContext(), R.layout.dialog_scan_music, null);
        // In this dialog the same ids stand for 0, 3, 5, 10 and 20 in that order.
        final RadioButton check1 = view.findViewById(R.id.check1);
        final RadioButton check3 = view.findViewById(R.id.check3);
        final RadioButton check5 = view.findViewById(R.id.check5);
        final RadioButton check10 = view.findViewById(R.id.check10);
        final RadioButton check20 = view.findViewById(R.id.check20);
        LinearLayout numberOfTimeBt_1 = view.findViewById(R.id.num_1);
        LinearLayout numberOfTimeBt_3 = view.findViewById(R.id.num_3);
        LinearLayout numberOfTimeBt_5 = view.findViewById(R.id.num_5);
        LinearLayout numberOfTimeBt_10 = view.findViewById(R.id.num_10);
        LinearLayout numberOfTimeBt_20 = view.findViewById(R.id.num_20);
        // The default of 3 preselects check3; a stored value outside 0, 3, 5, 10 and 20 leaves all
        // five unchecked.
        int timeSet = AppSettings.getInstance()
                .getInt(AppSettings.PrefKey.LAUNCH_SCAN_SET, 3);
        if (timeSet == 0){
            check1.setChecked(true);
        } else if (timeSet == 3){
            check3.setChecked(true);
        }else if (timeSet == 5){
            check5.setChecked(true);
        }else if (timeSet == 10){
            check10.setChecked(true);
        }else if (timeSet == 20){
            check20.setChecked(true);
        }
        // As in the condition dialog, row 1 uses its own listener class and rows 3 to 20 use
        // inline lambdas.
        numberOfTimeBt_1.setOnClickListener(new FrequencyClickListener(check1, check3, check5, check10, check20));
        numberOfTimeBt_3.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(true);
            check5.setChecked(false);
            check10.setChecked(false);
            check20.setChecked(false);
        });
        numberOfTimeBt_5.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(true);
            check10.setChecked(false);
            check20.setChecked(false);
        });
        numberOfTimeBt_10.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(false);
            check10.setChecked(true);
            check20.setChecked(false);
        });
        numberOfTimeBt_20.setOnClickListener(v -> {
            check1.setChecked(false);
            check3.setChecked(false);
            check5.setChecked(false);
            check10.setChecked(false);
            check20.setChecked(true);
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        // If nothing is checked, no branch matches and LAUNCH_SCAN_SET keeps its stored value.
        builder.setPositiveButton("Ok", (dialog, which) -> {
            if (check1.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.LAUNCH_SCAN_SET, 0);
            }else if (check3.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.LAUNCH_SCAN_SET, 3);
            }else if (check5.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.LAUNCH_SCAN_SET, 5);
            }else if (check10.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.LAUNCH_SCAN_SET, 10);
            }else if (check20.isChecked()){
                AppSettings.getInstance()
                        .putInt(AppSettings.PrefKey.LAUNCH_SCAN_SET, 20);
            }
            // Runs on every Ok press whatever the choice, so LAUNCH_COUNT restarts at 0 even when
            // LAUNCH_SCAN_SET is left unchanged.
            AppSettings.getInstance()
                    .putInt(AppSettings.PrefKey.LAUNCH_COUNT, 0);
            dialog.dismiss();
        });
        builder.create();
        builder.show();
    }

    /**
     * Called last in onCreate, after setContentView, so both ids resolve within this screen's
     * layout.
     */
    private void initBackground() {
        BackgroundHelper.applyBackground(this, findViewById(R.id.bg_free), findViewById(R.id.float_bg));
    }

    /**
     * Only defers to the default behavior; the toolbar up arrow ends here as well.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_music);
        toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar returns the bar backed by this toolbar only after this call, so the
        // calls below depend on this order.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_music_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Attached after setSupportActionBar, which installs its own navigation handling on the
        // toolbar, so this listener is the one that stays in place.
        toolbar.setNavigationOnClickListener(v -> navigateBack(v));
        LinearLayout buildLibLayout = findViewById(R.id.build_lib_layout);
        LinearLayout scanFrequencyLayout = findViewById(R.id.scan_frequency);
        LinearLayout scanConditionLayout = findViewById(R.id.scan_condition);
        buildLibLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before the splash screen starts, so the flag is already stored when that
                // screen is created.
                AppSettings.getInstance()
                        .putBoolean(AppSettings.PrefKey.FIRST_LAUNCH, true);
                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing SplashActivity and removes the
                // activities above it; NO_HISTORY keeps the splash screen off the back stack once
                // the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
                // Closes this screen and the activities beneath it that share its affinity, so
                // pressing back from the splash screen does not return to settings.
                finishAffinity();
            }
        });
        scanFrequencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanFrequencyDialog();
            }
        });
        scanConditionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanConditionDialog(true);
            }
        });
        initBackground();
    }

    /**
     * None of the rows set up in onCreate uses the activity itself as its click listener, because
     * each row has its own.
     */
    @Override
    public void onClick(View v) {

    }
}
