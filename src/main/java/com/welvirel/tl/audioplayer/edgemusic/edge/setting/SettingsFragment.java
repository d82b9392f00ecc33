/*
 * Settings screen for the edge overlay. It holds switches that start or stop MainService and its
 * notification, a theme spinner with a colour preview, an opacity bar, and an entry to the
 * position dialog. onCreateView registers a receiver, inflates the layout, restores saved values,
 * and only then attaches the switch and bar listeners. onDestroyView unregisters the receiver.
 * Choices are saved to PreferenceStore and announced through broadcasts or service intents. The
 * receiver re-reads SERVICE_ON and NOTI_SERVICE to bring the switches in line with changes made
 * elsewhere.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.ThemeColor;
import com.welvirel.tl.audioplayer.edgemusic.edge.permission.OverlayPermission;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends com.welvirel.tl.audioplayer.edgemusic.activities.ActivityFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    View rootView;

    RelativeLayout positionContainer;
    SeekBar opacitySeekBar;
    public SwitchCompat enableToolsSwitch;
    public SwitchCompat notiSwitch;
    View previewView;
    private Spinner themeSpinner;

    BroadcastReceiver receiver;

    /**
     * Turning off saves "false" and sends a plain NOTI_SERVICE broadcast. Turning on saves "true"
     * and delivers the same action to MainService through startService. The setChecked calls pass
     * the state the switch already has, so they fire no listener and cannot loop.
     */
    private void onNotiChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            notiSwitch.setChecked(false);
            com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.putString(getContext(), "NOTI_SERVICE", "false");
            Intent intent = new Intent();
            intent.setAction("NOTI_SERVICE");
            getActivity().sendBroadcast(intent);
        } else {
            notiSwitch.setChecked(true);
            com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.putString(getContext(), "NOTI_SERVICE", "true");
            Intent intent = new Intent(getContext(), MainService.class);
            intent.setAction("NOTI_SERVICE");
            getActivity().startService(intent);
        }
    }
    /**
     * Turning on without overlay permission asks for it and flips the switch back off. That flip
     * re-enters this method with isChecked false, which saves SERVICE_ON as "false" and stops
     * MainService.
     */
    private void onServiceChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked && !OverlayPermission.canDrawOverlays(getContext())) {
            requestOverlayPermission();

            enableToolsSwitch.setChecked(false);
        } else {
            if (!isChecked) {
                enableToolsSwitch.setChecked(false);
                com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.putString(getActivity(), "SERVICE_ON", "false");
                // Unchecking notiSwitch next, if it was on, runs onNotiChanged, which saves
                // NOTI_SERVICE as "false" and broadcasts it.
                getActivity().stopService(new Intent(getContext(), MainService.class));
                notiSwitch.setChecked(false);
            } else {
                com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.putString(getActivity(), "SERVICE_ON", "true");
                enableToolsSwitch.setChecked(true);
                // If notiSwitch was off, checking it runs onNotiChanged. That sends the
                // NOTI_SERVICE action to MainService before the plain startService below.
                notiSwitch.setChecked(true);
                getActivity().startService(new Intent(getContext(), MainService.class));
            }
        }
    }
    /**
     * Recolours the preview's existing GradientDrawable with the colour ThemeColor gives for the
     * theme type, then sets that same drawable again.
     */
    private void applyTheme(String theme) {
        ThemeColor themeColor = new ThemeColor(getContext(), ImageUtils.getThemeType(theme));
        GradientDrawable bgShape = (GradientDrawable) previewView.getBackground();
        bgShape.setColor(themeColor.getColor());
        previewView.setBackground(bgShape);
    }

    private void restoreSettings() {
        // While fist_time_use reads as empty, this writes defaults once and sets the flag to
        // "false" so later runs skip it. The defaults cover edge size, side, theme and opacity,
        // with the position at a quarter of the screen height, for example 500 on a 2000 px tall
        // screen.
        if (com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "fist_time_use").equalsIgnoreCase("")) {
            PreferenceStore.putString(getContext(), "fist_time_use", "false");
            PreferenceStore.putInt(getContext(), "SET_EDGE_HEIGHT", 100);
            PreferenceStore.putInt(getContext(), "SET_EDGE_WIDTH", 14);
            PreferenceStore.putInt(getContext(), "SET_EDGE_POS", ImageUtils.getScreenSize(getContext()).y / 4);
            PreferenceStore.putString(getContext(), "SET_EDGE_DIRECTION", "right");
            PreferenceStore.putString(getContext(), "KEY_BAR_THEME", "LIGHT");
            PreferenceStore.putInt(getContext(), "KEY_OPACITY_THEME", 96);
        }

        // Both switches are set from the saved strings, compared ignoring case. Their listeners
        // are not attached yet, so this starts and stops nothing.
        if (com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
            enableToolsSwitch.setChecked(true);
        } else {
            enableToolsSwitch.setChecked(false);
        }

        if (com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true")) {
            notiSwitch.setChecked(true);
        } else {
            notiSwitch.setChecked(false);
        }

        opacitySeekBar.setProgress(PreferenceStore.getInt(getContext(), "KEY_OPACITY_THEME"));
        // The listener is not attached yet, so the restored value is cached here.
        opacityProgress = opacitySeekBar.getProgress();
        GradientDrawable bgShape = (GradientDrawable) previewView.getBackground();
        // The preview colour comes from the saved theme's index, the same index that
        // TextColorAdapter uses to colour spinner rows.
        bgShape.setColor(ImageUtils.getThemeBackgroundColor(getContext(), ImageUtils.getThemeIndex(getContext(), com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "KEY_BAR_THEME"))));

        previewView.setBackground(bgShape);
        // Alpha is the saved percentage over 100, so the default 96 gives 0.96.
        previewView.setAlpha(PreferenceStore.getInt(getContext(), "KEY_OPACITY_THEME") / 100f);

        setupThemeSpinner();
    }

    private void setPreviewOpacity(int opa) {
        previewView.setAlpha(opa / 100f);
    }
    /**
     * Latest opacity bar value. It updates on every move and is applied and saved only when a
     * touch ends.
     */
    int opacityProgress;

    /**
     * Maps a spinner position to a stored theme value by index into theme_values, so that array
     * must line up with theme_names, which supplies the labels. Past its end this returns null,
     * and ThemeSelectListener then saves and broadcasts that null.
     */
    private String getThemeValue(int position) {
        String[] themeValues = getResources().getStringArray(R.array.theme_values);
        if (themeValues.length > position) {
            return themeValues[position];
        }
        return null;
    }


    private void setupThemeSpinner() {
        try {
            // Labels come from theme_names, and the selection is the saved theme's index, so an
            // unknown saved theme selects whatever that lookup returns.
            themeSpinner.setAdapter(new TextColorAdapter(getContext(), new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.theme_names)))));
            themeSpinner.setOnItemSelectedListener(new ThemeSelectListener());
            themeSpinner.setSelection(ImageUtils.getThemeIndex(getContext(), com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "KEY_BAR_THEME")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            receiver = new UpdateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_UPDATE_SETTING_UI");
            // Only ACTION_UPDATE_SETTING_UI is registered, and UpdateReceiver checks the action
            // again before acting.
            getActivity().registerReceiver(receiver, filter);

            rootView = inflater.inflate(R.layout.setting_edge_service_transparent, container, false);

            RelativeLayout adsLayout = rootView.findViewById(R.id.ads_layout);
            // Hides the ads block when welvirel_prover is "true".
            if (com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "welvirel_prover").equalsIgnoreCase("true")) {
                adsLayout.setVisibility(View.GONE);
            }
            positionContainer = rootView.findViewById(R.id.setting_pos_container);
            themeSpinner = rootView.findViewById(R.id.spTheme);
            opacitySeekBar = rootView.findViewById(R.id.set_opacity);
            previewView = rootView.findViewById(R.id.preview_theme);

            notiSwitch = rootView.findViewById(R.id.noti_btn_switch);
            // restoreSettings sets this switch again from the same key, there ignoring case,
            // whereas equals here is case-sensitive.
            notiSwitch.setChecked(com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "NOTI_SERVICE").equals("true"));


            enableToolsSwitch = rootView.findViewById(R.id.enable_tools);
            // This needs every view found above. It runs before the switch and bar listeners are
            // attached, so its setChecked and setProgress calls start, stop and save nothing.
            restoreSettings();

            positionContainer.setOnClickListener(this);
            opacitySeekBar.setOnSeekBarChangeListener(this);

            enableToolsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> this.onServiceChanged(buttonView, isChecked));
            notiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> this.onNotiChanged(buttonView, isChecked));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * The receiver registered with the view is unregistered with it.
     */
    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    /**
     * Sets both switches from SERVICE_ON and NOTI_SERVICE. Their listeners are attached by then,
     * so a state change made here runs onServiceChanged or onNotiChanged just as a tap would.
     */
    class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action != null && action.equalsIgnoreCase("ACTION_UPDATE_SETTING_UI")) {

                    if (com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "SERVICE_ON").equalsIgnoreCase("true")) {
                        enableToolsSwitch.setChecked(true);
                    } else {
                        enableToolsSwitch.setChecked(false);
                    }

                    if (com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.getString(getContext(), "NOTI_SERVICE").equalsIgnoreCase("true")) {
                        notiSwitch.setChecked(true);
                    } else {
                        notiSwitch.setChecked(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a title-less dialog with the position layout. OK only dismisses it; nothing is saved
     * here.
     */
    public void showPositionDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.setting_position_dialog);
        Button okBtn = dialog.findViewById(R.id.button_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void requestOverlayPermission() {
        // On Android 6.0 (M), an explaining dialog comes first, and its Ok opens the permission
        // screen. Other versions open that screen directly. Both paths use request code 1993, and
        // errors while building the dialog are dropped silently.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                        R.style.AlertDialogStyle);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(getResources().getString(R.string.request_permission));
                builder.setMessage(getResources().getString(R.string.request_permission_android6));
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(OverlayPermission.getPermissionIntent(getContext(), getActivity().getPackageName()), 1993);
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
            } catch (Exception e) {

            }
        } else {
            startActivityForResult(OverlayPermission.getPermissionIntent(getContext(), getActivity().getPackageName()), 1993);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the position container is routed here, and it opens the position dialog.
        if (v.getId() == R.id.setting_pos_container) {
            showPositionDialog(getActivity());
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.set_opacity) {
            opacityProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // When the touch ends, the preview alpha is updated, the value is saved, and
        // CUSTOM_ACTION_CHANGE_OPACITY is broadcast with the percentage in new_opa, for example 80
        // for alpha 0.8.
        if (seekBar.getId() == R.id.set_opacity) {
            setPreviewOpacity(opacityProgress);
            com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.putInt(getContext(), "KEY_OPACITY_THEME", opacityProgress);
            Intent intent = new Intent();
            intent.setAction("CUSTOM_ACTION_CHANGE_OPACITY");
            intent.putExtra("new_opa", opacityProgress);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * Saves the picked theme value, recolours the preview, and broadcasts
     * CUSTOM_ACTION_CHANGE_THEME carrying the value in new_theme.
     */
    class ThemeSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String themeValue = getThemeValue(position);
            com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore.putString(getContext(), "KEY_BAR_THEME", themeValue);
            applyTheme(themeValue);
            Intent intent = new Intent();
            intent.setAction("CUSTOM_ACTION_CHANGE_THEME");
            intent.putExtra("new_theme", themeValue);
            getContext().sendBroadcast(intent);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
