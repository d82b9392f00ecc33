package com.welvirel.tl.audioplayer.edgemusic.playList;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;

import java.util.ArrayList;

/**
 * The songs of one playlist, shown by PlaylistComonActivity. A tap plays the list from that song.
 */
public class PlaylistSongAdapter extends RecyclerView.Adapter<PlaylistSongAdapter.SongViewHolder> {

    private Context context;
    private ArrayList<Song> songs;
    // The playlist whose songs these are, as the screen read it.
    private String playlistId;

    public PlaylistSongAdapter(Context context, ArrayList<Song> songs, String playlistId) {
        this.context = context;
        this.songs = songs;
        this.playlistId = playlistId;
    }

    public void updateData(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs == null ? 0 : songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song_row, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        holder.title.setText(songs.get(position).title);
        holder.artist.setText(songs.get(position).artist);
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title, artist;

        SongViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.song_title);
            artist = itemView.findViewById(R.id.song_artist);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            ((Common) context.getApplicationContext()).getPlaybackHelper().playSongs(songs, getAdapterPosition());
        }
    }
}
