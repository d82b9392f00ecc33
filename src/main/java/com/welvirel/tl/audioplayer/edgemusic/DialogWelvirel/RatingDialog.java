/*
 * The builder collects the threshold, the listener and whether the user asked for the dialog, and
 * build() passes it to the private constructor. The constructor makes the stars, the AlertDialog
 * and the rating listener once, so show() only displays them. One tap on a star closes the dialog
 * and then acts, in this order: the store page or the feedback path, then the listener. The
 * SHOW_NEVER preference is the only state the dialog leaves behind.
 */
package com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.MainActivity;

/**
 * Asks for a rating of the app with five stars. A rating at or above the threshold opens the app's
 * store page and ends the prompts; a lower one opens the feedback form instead. "Never" (offered
 * when the prompt was not asked for) ends the prompts through SHOW_NEVER, which MainActivity
 * checks before prompting on back; "Later" only closes the dialog.
 */
public class RatingDialog {
    /**
     * Made once in the constructor; the star listener closes it, so a tap never leaves it open
     * behind the store or feedback screen.
     */
    private final AlertDialog dialog;

    private RatingDialog(final RatingDialogBuilder builder) {
        final Context context = builder.context;
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setTitle(R.string.rate)
                .setMessage(R.string.rating_message)
                .setView(frame)
                .setNegativeButton(R.string.later, (d, which) -> d.dismiss());
        if (!builder.userRequested) {
            alert.setNeutralButton(R.string.never, (d, which) -> {
                PreferenceStore.putString(context, "SHOW_NEVER", "true");
                d.dismiss();
            });
        }
        // The dialog is created before the star listener is set, because the listener's lambda
        // uses this final field and the field must already be assigned.
        dialog = alert.create();
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // Only taps count; a rating set from code also fires this listener, with fromUser
            // false.
            if (!fromUser)
                return;
            dialog.dismiss();
            // With the default threshold of 4, four or five stars count as cleared and one to
            // three go to feedback. The step size of 1 keeps ratings to whole stars.
            boolean thresholdCleared = rating >= builder.threshold;
            if (thresholdCleared) {
                openStorePage(context);
                // A rating that reaches the store also ends the automatic prompts, as Never does;
                // a low rating leaves them on.
                PreferenceStore.putString(context, "SHOW_NEVER", "true");
            } else {
                sendFeedback(context);
            }
            if (builder.listener != null)
                builder.listener.onRatingSelected(rating, thresholdCleared);
        });
    }

    public void show() {
        dialog.show();
    }

    /** The app's page in the store app, or on the store's web site when no store app is there. */
    private static void openStorePage(Context context) {
        String id = context.getPackageName();
        try {
            // The market scheme opens an installed store app. When no app takes it, startActivity
            // throws ActivityNotFoundException and the web page opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /** The main screen's feedback dialog, or a mail to the feedback addresses from elsewhere. */
    private static void sendFeedback(Context context) {
        // On the main screen its own feedback form is used, so the message and the log choice go
        // through MainActivity; any other context gets the mail chooser.
        if (context instanceof MainActivity) {
            ((MainActivity) context).sendFeedback();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        // The resource holds the addresses joined by semicolons; splitting gives the array
        // EXTRA_EMAIL expects, one entry per address.
        intent.putExtra(Intent.EXTRA_EMAIL, context.getString(R.string.feedback_mail).split(";"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_title)));
    }

    public static class RatingDialogBuilder {
        private final Context context;
        /**
         * Ratings are whole stars from 1 to 5, so a threshold above 5 would send every rating to
         * feedback.
         */
        private float threshold = 4;
        private RatingDialogListener listener;
        private boolean userRequested;

        /** Told of the rating chosen; the dialog has already acted on it. */
        public interface RatingDialogListener {
            /** thresholdCleared: the rating reached the threshold, so the store page opened. */
            default void onRatingSelected(float rating, boolean thresholdCleared) {
            }
        }

        public RatingDialogBuilder(Context context) {
            this.context = context;
        }

        /** The lowest rating (in stars) that leads to the store page. */
        public RatingDialogBuilder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public RatingDialogBuilder setListener(RatingDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /** True when the user asked for the dialog (menu, drawer): then "Never" is not offered. */
        public RatingDialogBuilder setUserRequested(boolean userRequested) {
            this.userRequested = userRequested;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
