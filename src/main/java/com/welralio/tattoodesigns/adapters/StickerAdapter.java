/*
 * Shows sticker images in a RecyclerView, where each list entry is an image URI string passed to
 * the caller's ImageLoader. setStickers replaces the adapter's list and refreshes the view.
 * onCreateViewHolder inflates item_sticker, and each holder registers a click handler on its
 * layout. onBindViewHolder clears the old image, shows a spinner and starts the load, whose
 * callbacks hide the spinner again. Taps go to the OnStickerClickListener set through
 * setOnStickerClickListener, which has to be registered before the first tap.
 */
package com.welralio.tattoodesigns.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * Holds URI strings exactly as given to setStickers; each one is both the image source and the
     * tile's view tag.
     */
    private ArrayList<String> stickers = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnStickerClickListener itemClickListener;
    private String tag = this.getClass().getSimpleName();

    public interface OnStickerClickListener {
        void onItemClick(int pos, View v);
    }

    public StickerAdapter(Activity act, ImageLoader imageLoader) {
        this.activity = act;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker, parent, false);
        return new StickerViewHolder(v);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private LinearLayout layout;
        private ProgressBar progressBar;

        public StickerViewHolder(View convertView) {
            super(convertView);
            layout = (LinearLayout) convertView.findViewById(R.id.lay_sticker);
            image = (ImageView) convertView.findViewById(R.id.img_sticker);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_sticker);
            // Binding the click to the layout means the view reaching the listener is the layout,
            // whose tag carries the sticker URI.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This can be RecyclerView.NO_POSITION (-1) when the holder has no current
                // position, and that value is passed on as is.
                int pos = StickerViewHolder.this.getAdapterPosition();
                // With no listener registered through setOnStickerClickListener, this throws
                // NullPointerException.
                itemClickListener.onItemClick(pos, v);

            }
        };
    }

    public void clear() {
        stickers.clear();
        notifyDataSetChanged();
    }

    public void setStickers(ArrayList<String> items) {
        // If items is null, addAll throws after the clear has already run. The exception is
        // logged, the list stays empty, and notifyDataSetChanged still refreshes the view to zero
        // tiles.
        try {
            this.stickers.clear();
            this.stickers.addAll(items);
        } catch (Exception e) {
            Logger.logError(e);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int pos) {
        // The id equals the index, so ids move with the entries whenever the list is replaced.
        return pos;
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final StickerViewHolder viewHolder = (StickerViewHolder) holder;
        try {
            // The tag gives a click receiver the URI of the tapped sticker without a lookup by
            // position.
            viewHolder.layout.setTag(stickers.get(position));
            // Both calls clear the image, so a recycled tile shows nothing instead of the previous
            // sticker until the new load finishes.
            viewHolder.image.setImageResource(0);
            viewHolder.image.setImageBitmap(null);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            Logger.debug(this.tag, "sticker_path:" + stickers.get(position));
            // Every end state of the load (failure, completion, cancellation) hides the spinner,
            // and the start callback shows it again, so it is visible only while loading.
            imageLoader.displayImage(stickers.get(position), viewHolder.image,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }

                    });
        } catch (Exception e) {
            // An index outside stickers or a failure inside displayImage is logged here, leaving
            // the tile partly bound rather than crashing the list.
            Logger.logError(e);
        }
    }

    public void setOnStickerClickListener(OnStickerClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
