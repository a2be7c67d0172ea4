/*
 * Shows a list of MoreAppData entries as icon tiles in a RecyclerView, loading each icon from its
 * app_icon_url through the ImageLoader given to the constructor. setItems copies the entries into
 * the adapter's own list and refreshes the view. onCreateViewHolder inflates item_more_apps, and
 * each holder wires a click handler to the tile's layout. onBindViewHolder resets the tile and
 * starts the icon load. A tap is passed, with the holder's adapter position, to the
 * OnMoreAppClickListener, which has to be registered through setOnItemClickListener before any
 * tile is tapped.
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

import com.android.objects.MoreAppData;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class MoreAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * setItems and clear change this list in place and never replace it, so the size reported to
     * RecyclerView always comes from the same list object.
     */
    private ArrayList<MoreAppData> items = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnMoreAppClickListener itemClickListener;
    private String tag = this.getClass().getSimpleName();

    public interface OnMoreAppClickListener {
        void onItemClick(int pos, View v);
    }

    public MoreAppsAdapter(Activity act, ImageLoader imageLoader) {
        this.activity = act;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_more_apps, parent, false);
        return new MoreAppsViewHolder(v);
    }

    public class MoreAppsViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private LinearLayout layout;
        private ProgressBar progressBar;

        public MoreAppsViewHolder(View convertView) {
            super(convertView);
            layout = (LinearLayout) convertView.findViewById(R.id.lay_more_apps);
            image = (ImageView) convertView.findViewById(R.id.img_more_apps);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_more_apps);
            // The handler sits on the layout rather than the image, so the whole tile answers
            // taps. The view handed to the listener is that layout, whose tag holds the bound
            // MoreAppData.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position reflects pending adapter changes. It is RecyclerView.NO_POSITION
                // (-1) while the holder is not bound to a position, and it is forwarded unchanged.
                int pos = MoreAppsViewHolder.this.getAdapterPosition();
                // setOnItemClickListener must have been called first; with no listener this call
                // throws NullPointerException.
                itemClickListener.onItemClick(pos, v);

            }
        };
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Only references are copied, so later edits to the caller's list do not reach the adapter. A
     * null argument throws after the old entries are cleared and before notifyDataSetChanged runs.
     */
    public void setItems(ArrayList<MoreAppData> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int pos) {
        // The id is just the index, so an entry moved from index 3 to index 1 by setItems reports
        // id 1 afterwards.
        return pos;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final MoreAppsViewHolder viewHolder = (MoreAppsViewHolder) holder;
        try {
            // Tags the tile with its entry so a click receiver can read the MoreAppData back from
            // the view it is handed.
            viewHolder.layout.setTag(items.get(position));
            // A recycled tile is reset to the default icon before the load, so the previous row's
            // icon does not show while this one is fetched.
            viewHolder.image.setImageBitmap(null);
            viewHolder.image.setImageResource(R.drawable.app_install_default);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            Logger.debug(tag, "more_apps_path:" + items.get(position).app_icon_url);
            // The spinner is shown when loading starts and hidden on failure, completion or
            // cancellation, so it stays up only while a load is pending.
            imageLoader.displayImage(items.get(position).app_icon_url,
                    viewHolder.image, new ImageLoadingListener() {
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
            // Any exception here, such as a position outside items or an ImageLoader that was
            // never initialised, is logged, and the tile keeps whatever state it had reached.
            Logger.logError(e);
        }
    }

    public void setOnItemClickListener(OnMoreAppClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
