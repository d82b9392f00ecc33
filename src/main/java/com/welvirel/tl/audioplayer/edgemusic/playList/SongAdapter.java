package com.welvirel.tl.audioplayer.edgemusic.playList;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.BubbleTextGetter;

import java.util.ArrayList;

/**
 * The songs to choose from in AddSongToPlayList. A tap selects a song or drops it again; the
 * selection outlives a new list (a search), and the chosen songs are in selectedSongs in the
 * order they were tapped.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> implements BubbleTextGetter {

    public ArrayList<Song> selectedSongs = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();
    // The playlist the songs are chosen for.
    private long playlistId;
    private Context context;

    public SongAdapter(long playlistId, Context context) {
        this.playlistId = playlistId;
        this.context = context;
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    /** The selected song with this one's id, or null. */
    private Song findSelected(Song song) {
        for (Song s : selectedSongs) {
            if (s.id == song.id)
                return s;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song_row, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.title.setText(song.title);
        holder.artist.setText(song.artist);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                findSelected(song) != null ? R.color.transparent3 : R.color.transparent));
    }

    //bubble provider
    @Override
    public String getBubbleText(int position) {
        if (songs.size() > 0 && songs.get(position).title != null && !songs.get(position).title.isEmpty())
            return String.valueOf(songs.get(position).title.charAt(0));
        else
            return "-";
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
            Song song = songs.get(getAdapterPosition());
            Song selected = findSelected(song);
            if (selected != null)
                selectedSongs.remove(selected);
            else
                selectedSongs.add(song);
            notifyItemChanged(getAdapterPosition());
        }
    }
}
