package com.welralio.tattoodesigns.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Adapter listing the saved image paths of the album, each row with its image and its share,
 * WhatsApp, Instagram, delete and "set as" buttons. Every clickable view of a row is tagged with
 * the row's path, and clicks are passed on with the adapter position and the clicked view.
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnItemClickListener itemClickListener;
    private String tag = this.getClass().getSimpleName();

    /**
     * Gets the adapter position and the clicked view, whose id tells the action and whose tag
     * holds the image path.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    public AlbumAdapter(Activity act, ImageLoader imageLoader) {
        this.activity = act;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_my_album, parent, false);
        return new AlbumViewHolder(v);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private ImageView image;
        private View[] buttons;

        public AlbumViewHolder(View convertView) {
            super(convertView);
            layout = (LinearLayout) convertView.findViewById(R.id.lay_my_ideas);
            image = (ImageView) convertView.findViewById(R.id.img_my_ideas);
            buttons = new View[]{layout,
                    convertView.findViewById(R.id.img_share),
                    convertView.findViewById(R.id.img_share_whatup),
                    convertView.findViewById(R.id.img_share_instagram),
                    convertView.findViewById(R.id.img_download),
                    convertView.findViewById(R.id.img_setimageas)};
            // Set once per holder, so rebinding a recycled holder never stacks listeners.
            for (View button : buttons) {
                button.setOnClickListener(clickListener);
            }
        }

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int pos = AlbumViewHolder.this.getAdapterPosition();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(pos, v);
                }
            }
        };
    }

    public void clear() {
        imagePaths.clear();
        notifyDataSetChanged();
    }

    /**
     * The list is copied, so the caller may go on reusing its own.
     */
    public void setItems(ArrayList<String> items) {
        try {
            this.imagePaths.clear();
            this.imagePaths.addAll(items);
        } catch (Exception e) {
            Logger.logError(e);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        try {
            String path = imagePaths.get(position);
            for (View button : viewHolder.buttons) {
                button.setTag(path);
            }
            // Drops the previous image, so a recycled row stays blank while the new one loads.
            viewHolder.image.setImageBitmap(null);
            Logger.debug(this.tag, "album_path:" + path);
            imageLoader.displayImage("file://" + path, viewHolder.image);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
