/*
 * showInterstitialThen starts its screen from the context given to attach or setContext, so one of
 * them must be called first.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.monetization.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the app's ad network client, which is not rebuilt here: no ad is loaded or shown.
 * An interstitial's screen opens at once.
 */
public class AdManager {
    private Context context;

    public void attach(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** No banner is shown. */
    public void bindBanner(Activity activity) {
    }

    /** There are no loaded ads to drop. */
    public void resetAds() {
    }

    /** Opens the screen that would follow the interstitial. */
    public void showInterstitialThen(Class<?> screen) {
        context.startActivity(new Intent(context, screen));
    }
}
