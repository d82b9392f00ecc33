/*
 * bind attaches a click listener that captures the application context and the action string.
 * onTap casts that context to Common to reach the player and database, looks up the nearest
 * MusicEdgeView, and dispatches on the action. An action string not listed in the switch does
 * nothing.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MusicEdgeView;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.ServiceViewPager;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;

/**
 * Makes an image view one of the panel's controls. Play, pause, next and previous go to the player,
 * whose now-playing broadcast refreshes the views; shuffle and repeat change the stored mode and
 * ask MainService to redraw the icons (UP_DATE_SV_UI); the favourite goes to the database and to
 * MainService (UPDATE_FAVORITE_UI). The repeat cycle and the cover tap are MusicEdgeView.onClick.
 */
public class ControlButtonBinder {

    /**
     * action is one of "playpause", "next", "previous", "shuff", "repeat", "addfavorite" and
     * "openactivity".
     */
    public static void bind(ImageView view, Context context, String action) {
        // The listener keeps only the application context, which onTap requires to be a Common.
        view.setOnClickListener(v -> onTap(v, context.getApplicationContext(), action));
    }

    private static void onTap(View view, Context context, String action) {
        // Throws ClassCastException when the application is not a Common.
        Common common = (Common) context;
        PlayerService player = common.getPlayer();
        // Looked up on every tap, although only repeat and openactivity use it.
        MusicEdgeView edgeView = findEdgeView(view);
        switch (action) {
            case "playpause":
                // With no player, the play controls are ignored.
                if (player != null)
                    player.playPause();
                break;
            case "next":
                if (player != null)
                    player.playNext();
                break;
            case "previous":
                if (player != null)
                    player.playPrevious();
                break;
            case "shuff":
                // Any nonzero stored mode becomes 0, and 0 becomes 1.
                int shuffle = AppSettings.getInstance().getInt(AppSettings.PrefKey.SHUFFLE_MODE, 0);
                AppSettings.getInstance().putInt(AppSettings.PrefKey.SHUFFLE_MODE, shuffle == 0 ? 1 : 0);
                context.startService(new Intent(context, MainService.class).setAction("UP_DATE_SV_UI"));
                break;
            case "repeat":
                // Runs the edge view's own repeat handling, as though its repeat image had been
                // tapped.
                edgeView.onClick(edgeView.imageRepeat);
                context.startService(new Intent(context, MainService.class).setAction("UP_DATE_SV_UI"));
                break;
            case "addfavorite":
                // As MusicMainView's favourite button: toggled, read back, and false when no song.
                boolean isFavorite = false;
                Song song = player == null ? null : player.getCurrentSong();
                if (song != null) {
                    common.getDatabase().toggleFavorite(song);
                    isFavorite = common.getDatabase().isFavorite(song.id);
                }
                // Stored as the text "true" or "false" and also sent as the is_love extra, so both
                // readers see the same value.
                PreferenceStore.putString(context, "SERVICE_ISFAVORITE", String.valueOf(isFavorite));
                Intent intent = new Intent(context, MainService.class).setAction("UPDATE_FAVORITE_UI");
                intent.putExtra("is_love", isFavorite);
                context.startService(intent);
                break;
            case "openactivity":
                // Behaves as a tap on the edge view's cover.
                edgeView.onClick(edgeView.imageSong);
                break;
        }
    }

    /** The edge view holding the control, else the panel's edge view (for the second page). */
    private static MusicEdgeView findEdgeView(View view) {
        // Walks up from the control's parent until it finds a MusicEdgeView or reaches the root.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof MusicEdgeView)
                return (MusicEdgeView) parent;
        }
        // Falls back to the static field, which holds whatever value was last assigned to it.
        return ServiceViewPager.edgeView;
    }
}
