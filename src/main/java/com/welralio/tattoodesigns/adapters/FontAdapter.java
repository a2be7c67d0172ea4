/*
 * Each holder gets one click listener on its row layout when it is created. Binding tags that
 * layout with the font file name and sets the sample's typeface from "Fonts/" plus that name, so a
 * click hands the listener the position and a view that carries the file name. setFonts replaces
 * the adapter's own list and redraws all rows.
 */
package com.welralio.tattoodesigns.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.Logger;

import java.util.ArrayList;

/**
 * Adapter listing the font files of the Fonts asset folder, each row a sample set in its font.
 * Clicks are passed on by adapter position.
 */
public class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private ArrayList<String> fonts = new ArrayList<>();
    private OnFontClickListener itemClickListener;
    private String tag = this.getClass().getSimpleName();

    /**
     * Gets the adapter position and the clicked row layout, whose tag holds the font's file name.
     */
    public interface OnFontClickListener {
        void onItemClick(int pos, View v);
    }

    public FontAdapter(Activity act) {
        this.activity = act;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_font, parent, false);
        return new FontViewHolder(v);
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {
        private TextView sample;
        private LinearLayout layout;

        public FontViewHolder(View convertView) {
            super(convertView);
            layout = (LinearLayout) convertView.findViewById(R.id.lay_font);
            sample = (TextView) convertView.findViewById(R.id.txt_font);
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This can be RecyclerView.NO_POSITION (-1) while a change is pending, and it is
                // passed on unchecked.
                int pos = FontViewHolder.this.getAdapterPosition();
                // The listener is called without a null check, so setOnItemClickListener must run
                // before any row can be tapped.
                itemClickListener.onItemClick(pos, v);
            }
        };
    }

    public void clear() {
        fonts.clear();
        notifyDataSetChanged();
    }

    public void setFonts(ArrayList<String> items) {
        try {
            this.fonts.clear();
            // A null items makes addAll throw; the catch leaves the list empty, and
            // notifyDataSetChanged still redraws.
            this.fonts.addAll(items);
        } catch (Exception e) {
            Logger.logError(e);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int pos) {
        // Ids are positions, so they do not stay stable across list changes.
        return pos;
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        FontViewHolder viewHolder = (FontViewHolder) holder;
        // Tagged before the typeface is loaded, so the tag holds the name even when the font
        // fails.
        viewHolder.layout.setTag(fonts.get(position));
        Logger.debug(this.tag, "font:" + fonts.get(position));
        try {
            // A new Typeface is created from the asset on every bind, for example "Fonts/abc.ttf"
            // for the name abc.ttf; a missing or unreadable file is only logged.
            viewHolder.sample.setTypeface(Typeface.createFromAsset(activity.getAssets(),
                    "Fonts/" + fonts.get(position)));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void setOnItemClickListener(OnFontClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
