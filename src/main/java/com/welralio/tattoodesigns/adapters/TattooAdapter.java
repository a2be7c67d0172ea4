/*
 * Shows tattoo design images in a RecyclerView. Each entry is an image URI string that the
 * caller's ImageLoader loads into the tile. setTattoos copies a new list in and refreshes the
 * view. onCreateViewHolder inflates item_tattoos, and each holder attaches a click handler to its
 * layout. onBindViewHolder resets the image, shows a spinner and starts loading, with every end of
 * the load hiding the spinner. Clicks reach the OnTattooClickListener registered through
 * setOnTattooClickListener, which must be set before the user taps a tile.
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

public class TattooAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * setTattoos and clear refill or empty this same list object, so getItemCount and
     * onBindViewHolder always read the list that was last notified.
     */
    private ArrayList<String> tattoos = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnTattooClickListener itemClickListener;
    private String tag = this.getClass().getSimpleName();

    public interface OnTattooClickListener {
        void onItemClick(int pos, View v);
    }

    public TattooAdapter(Activity act, ImageLoader imageLoader) {
        this.activity = act;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tattoos, parent, false);
        return new TattooViewHolder(v);
    }


    public class TattooViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private LinearLayout layout;
        private ProgressBar progressBar;

        public TattooViewHolder(View convertView) {
            super(convertView);
            layout = (LinearLayout) convertView.findViewById(R.id.lay_tattoos_style);
            image = (ImageView) convertView.findViewById(R.id.imge_tattoos_style);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_tattoos_style);


            // The handler is on the layout, so the listener receives the layout view, whose tag is
            // the tattoo URI set during binding.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The position is RecyclerView.NO_POSITION (-1) while the holder is not tied to an
                // entry, and it is handed to the listener unchanged.
                int pos = TattooViewHolder.this.getAdapterPosition();
                // Requires a prior setOnTattooClickListener call; without one this line throws
                // NullPointerException.
                itemClickListener.onItemClick(pos, v);

            }
        };
    }

    public void clear() {
        tattoos.clear();
        notifyDataSetChanged();
    }

    public void setTattoos(ArrayList<String> items) {
        // A null items makes addAll throw after clear. The error is logged, and the adapter ends
        // up empty while notifyDataSetChanged still redraws, for example turning 20 tiles into 0.
        try {
            this.tattoos.clear();
            this.tattoos.addAll(items);
        } catch (Exception e) {
            Logger.logError(e);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int pos) {
        // The id is the index, so it follows the position and not the tattoo itself.
        return pos;
    }

    @Override
    public int getItemCount() {
        return tattoos.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TattooViewHolder viewHolder = (TattooViewHolder) holder;
        try {
            // The tag lets click code recover the URI from the view it gets.
            viewHolder.layout.setTag(tattoos.get(position));
            // Clearing both the resource and the bitmap removes a recycled tile's previous tattoo
            // before the new one arrives.
            viewHolder.image.setImageResource(0);
            viewHolder.image.setImageBitmap(null);
            Logger.debug(this.tag, "tattoos_path:" + tattoos.get(position));
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            // The listener keeps the spinner in step with the load: it is shown at the start and
            // hidden on failure, completion or cancellation.
            imageLoader.displayImage(tattoos.get(position), viewHolder.image,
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
            // Exceptions, such as a position beyond tattoos, are logged so that one bad tile does
            // not stop the rest of the list from binding.
            Logger.logError(e);
        }


    }

    public void setOnTattooClickListener(OnTattooClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
