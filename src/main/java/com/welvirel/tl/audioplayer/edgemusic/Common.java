package com.welvirel.tl.audioplayer.edgemusic;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps the application context for the classes that have none of their own.
 */
public class Common extends Application {
    private static Common instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }
}
