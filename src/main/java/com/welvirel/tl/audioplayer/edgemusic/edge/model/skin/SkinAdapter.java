/*
 * Grid adapter that builds one cell per entry of the thumbnail array and reads PreferenceStore
 * each time a cell is built to set its markings. Cell 1 shows the stored default background bytes
 * or starts DefaultBgLoadTask; every other cell loads its drawable id through Picasso. Taps go to
 * an OnSkinClickListener together with the cell's own status views, so the listener can change
 * them directly.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.DefaultBgLoadTask;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.squareup.picasso.Picasso;

public class SkinAdapter extends BaseAdapter {
    private final int[] backgrounds;
    private Context context;
    private OnSkinClickListener listener;

AppCompatActivity activity;
    SkinAdapter(Context context, int[] backgrounds, OnSkinClickListener listener,  AppCompatActivity activity) {
        this.backgrounds = backgrounds;
        this.context = context;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return backgrounds.length;
    }

    /**
     * Cells are told apart only by position; getItem returns the position and ids are all 0.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    /**
     * Overwritten by every getView call, so it only holds the latest cell's indicator; click
     * handlers use a final local copy instead.
     */
    ImageView chooseIndicator;

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view is inflated on every call and the recycled view is ignored, so no marking
        // from another position can carry over.
        View itemView = layoutInflater.inflate(R.layout.grid_skin_item, null);
        ImageView imageView = itemView.findViewById(R.id.grid_item_image);
        if(position == 1){
            TextView defText = itemView.findViewById(R.id.text_def);
            defText.setVisibility(View.VISIBLE);

            // Cell 1 shows the blurred wallpaper bytes saved by the activity's wallpaper task once
            // they exist; until then DefaultBgLoadTask fills the image.
            if(PreferenceStore.getBytes(context,"ACTION_DEF_BG") != null){
                Bitmap bitmap = ImageUtils.toBitmap( PreferenceStore.getBytes(context,"ACTION_DEF_BG"));
                imageView.setImageBitmap(bitmap);
            }
            else{
                new DefaultBgLoadTask(context, imageView).execute();
            }
        }
        else
        Picasso.get().load(backgrounds[position]).into(imageView);
        final ImageView addGalleryIcon = itemView.findViewById(R.id.add_gallery);
        final ImageView notDownloadIcon = itemView.findViewById(R.id.not_download);
        final TextView downloadingText = itemView.findViewById(R.id.downloading);
        chooseIndicator = itemView.findViewById(R.id.has_choose);
        final ImageView itemChooseIndicator = chooseIndicator;
        TextView topText = itemView.findViewById(R.id.text_top);

        // Cell 0 is the gallery picker and gets the add icon and top label.
        if (position == 0) {
            addGalleryIcon.setVisibility(View.VISIBLE);
            topText.setVisibility(View.VISIBLE);
        }
        // The chosen mark follows pos_image_check; for example, a stored 3 marks only cell 3.
        int posImage = PreferenceStore.getInt(context, "pos_image_check");
        if (position == posImage ) {
            chooseIndicator.setVisibility(View.VISIBLE);
        } else chooseIndicator.setVisibility(View.GONE);
        // Download cells read the same position-keyed flag that the activity checks before opening
        // a downloaded image.
        if (position >= 6) {
            if (PreferenceStore.getString(context, "edgeimage" + position).
                    equalsIgnoreCase("true")) {
                notDownloadIcon.setVisibility(View.GONE);
            } else notDownloadIcon.setVisibility(View.VISIBLE);
        }

        // The final locals let each cell's listener receive that cell's own views, not the last
        // cell built.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, downloadingText, notDownloadIcon, itemChooseIndicator, activity);
                }
            }
        });

        return itemView;
    }

    public interface OnSkinClickListener {
        void onItemClick(int position, TextView downloadingText, ImageView notDownloadIcon,
                         ImageView chosenIcon,  AppCompatActivity activity);
    }
}
