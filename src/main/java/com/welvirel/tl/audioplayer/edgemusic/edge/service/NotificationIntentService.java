/*
 * Handles notification actions on the IntentService worker thread. The only action handled is
 * stop_service, which stops MainService, stores NOTI_SERVICE and SERVICE_ON as false and
 * broadcasts ACTION_UPDATE_SETTING_UI so receivers can refresh.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;

@SuppressLint("Registered")
public class NotificationIntentService extends IntentService {
    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // A null action makes the string switch throw; it is caught and logged, and any other
            // action does nothing.
            switch (action) {

                case "stop_service":
                    getApplicationContext().stopService(new Intent(getApplicationContext(), MainService.class));
                    PreferenceStore.putString(getApplicationContext(), "NOTI_SERVICE", "false");
                    PreferenceStore.putString(getApplicationContext(), "SERVICE_ON", "false");
                    Intent intentBroadCast = new Intent("ACTION_UPDATE_SETTING_UI");
                    getApplicationContext().sendBroadcast(intentBroadCast);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
