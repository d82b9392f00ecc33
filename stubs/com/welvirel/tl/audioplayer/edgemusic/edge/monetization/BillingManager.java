/*
 * Ownership lives in one static set shared by all instances; connectService copies it into
 * PreferenceStore through the activity passed in last.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.monetization;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app's Play billing client, which is not rebuilt here. It owns nothing, so every
 * product answers unpaid; only a test may mark a product owned (setOwnedForTest). The store
 * listing opens as it would on a device.
 */
public class BillingManager {
    private static final Set<String> owned = new HashSet<>();
    private Activity activity;

    public BillingManager(Activity activity) {
        this.activity = activity;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void startSetup(Activity activity) {
        this.activity = activity;
    }

    public void setStartSetup(Activity activity) {
        this.activity = activity;
    }

    /** There is no billing service to set up. */
    public void setup() {
    }

    /** Stores the owned products as the "true" flag under their ids, as a purchase query would. */
    public void connectService() {
        for (String id : owned) {
            PreferenceStore.putString(activity, id, "true");
        }
    }

    public boolean isProUnlocked(String productId) {
        return owned.contains(productId);
    }

    /** Opens the app's page in the store app, or on the store's web site when there is no store app. */
    public void openStoreListing(String productId) {
        String app = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
        }
    }

    /** For tests only: the product counts as owned (or not). Main code never calls this. */
    public static void setOwnedForTest(String productId, boolean isOwned) {
        if (isOwned) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }
}
