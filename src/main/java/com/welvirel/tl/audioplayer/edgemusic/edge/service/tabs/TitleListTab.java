/*
 * Base for the panel's text lists: a vertical RecyclerView whose inner adapter reads the titles
 * field, and whose holders forward clicks to the subclass's onTap. Subclasses call setTitles after
 * loading and keep their own data list in the same order, so row positions line up with it.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.utils.FontProvider;

import java.util.ArrayList;

/**
 * A list of the panel's second page: one list_layout_sv row a title, as the playlist rows; a tap
 * on a row calls onTap with its position.
 */
abstract class TitleListTab extends RecyclerView {
    /**
     * Starts empty so getItemCount works before any setTitles call.
     */
    private ArrayList<String> titles = new ArrayList<>();

    TitleListTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new TitleAdapter());
    }

    void setTitles(ArrayList<String> titles) {
        // The caller's list is held rather than copied. Later changes to it only show after
        // another notifyDataSetChanged.
        this.titles = titles;
        // Redraws every row, since there is no record of what changed.
        getAdapter().notifyDataSetChanged();
    }

    abstract void onTap(int position);

    class TitleAdapter extends RecyclerView.Adapter<TitleHolder> {
        @Override
        public TitleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TitleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_sv, parent, false));
        }

        @Override
        public void onBindViewHolder(TitleHolder holder, int position) {
            holder.title.setText(titles.get(position));
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }
    }

    class TitleHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        TitleHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.gridViewTitleText);
            // The font is set once per holder, because holders are reused for other rows.
            title.setTypeface(FontProvider.getTypeface(itemView.getContext().getApplicationContext(), "Futura-Book-Font"));
            // The position is read at click time, so a reused holder reports its current row. It
            // can be -1 when the row has no adapter position, which the subclasses reject with
            // position < 0.
            itemView.setOnClickListener(v -> onTap(getAdapterPosition()));
        }
    }
}
