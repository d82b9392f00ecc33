/*
 * Displays playlist names in a RecyclerView and starts playback of a playlist's songs when its row
 * is tapped. setPlaylists supplies the list and redraws everything; until it is called the adapter
 * reports zero items. The letter lookup and the bubble text both use the first character of each
 * name. Clicks read the playlist's songs from DataStore and hand them to the application's
 * playback helper.
 */
package com.welvirel.tl.audioplayer.edgemusic.playList;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.models.Playlist;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.BubbleTextGetter;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;
import com.welvirel.tl.audioplayer.edgemusic.utils.FontProvider;

import java.util.ArrayList;

/**
 * This is the Playlist adapter class for the playlist recycler view.
 * Clicking a playlist plays its songs.
 * @see Common
 * @see FontProvider
 *
 */
public class PlaylistAdapter extends RecyclerView.Adapter implements BubbleTextGetter {

    private ArrayList<Playlist> playlists;
    Context context;

    public PlaylistAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {return (playlists == null) ? 0 : playlists.size();}

    /**
     * Returns the index of the first playlist whose name starts with s, ignoring case, or -1 if
     * none does; for names Jazz, Rock, rap, "R" returns 1.
     */
    public int getPositionForLetter(String s) {
        for (int i = 0; i < playlists.size(); i++) {
            if (String.valueOf(playlists.get(i).name.charAt(0)).equalsIgnoreCase(s))
                return i;
        }
        return -1;
    }

    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((PlaylistViewHolder) holder, position);
    }

    public void bindPlaylist(PlaylistViewHolder holder, int position) {
        holder.title.setText(playlists.get(position).name);
    }

    /**
     * Keeps the caller's list itself rather than a copy and redraws every row.
     */
    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        public PlaylistViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.gridViewTitleText);
            // The typeface is set once when the holder is created, not on every bind.
            title.setTypeface(FontProvider.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font"));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            ArrayList<Song> songs = DataStore.getSongList(
                    "PLAYLISTS",
                    String.valueOf(playlists.get(getAdapterPosition()).id));
                // An empty playlist does nothing. Otherwise playback starts from its first song,
                // and a broadcast tells the now-playing screen that the song list was replaced.
                if (songs.size() > 0) {
                    ((Common) context.getApplicationContext()).getPlaybackHelper().playSongs(songs, 0);
                    Intent nowPlayingIntent = new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                    nowPlayingIntent.putExtra("CHANGE_LIST_SONG", true);
                    context.sendBroadcast(nowPlayingIntent);
                }
        }
    }

    //bubble provider
    @Override
    public String getBubbleText(int position) {
        // Returns "-" when there are no playlists, otherwise the first character of the name at
        // position.
        if (playlists.size() > 0)
            return String.valueOf(playlists.get(position).name.charAt(0));
        else
            return "-";
    }
}
