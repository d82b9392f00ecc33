/*
 * Spinner adapter that draws each theme name in that theme's own colours. It looks up background
 * and text colours by list position, so item i must be theme index i. Both view methods build a
 * new TextView on each call and ignore the recycled view. The closed spinner centres 16 sp text,
 * and the drop-down list shows 18 sp text centred vertically.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.setting;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

import java.util.ArrayList;

public class TextColorAdapter extends BaseAdapter implements SpinnerAdapter {


    private final Context context;
    private ArrayList<String> items;

    public TextColorAdapter(Context context, ArrayList<String> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The list position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TextView textView = new TextView(context);
        // Padding is in pixels and text size is in sp.
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(16, 16, 16, 16);
        textView.setTextSize(16);
        textView.setText(items.get(i));
        int backgroundColor = ImageUtils.getThemeBackgroundColor(context, i);
        int textColor = ImageUtils.getThemeTextColor(context, i);
        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        return textView;
    }


    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        TextView textView = new TextView(context);
        textView.setPadding(16, 16, 16, 16);
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(items.get(i));
        int backgroundColor = ImageUtils.getThemeBackgroundColor(context, i);
        int textColor = ImageUtils.getThemeTextColor(context, i);
        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        return textView;
    }
}
