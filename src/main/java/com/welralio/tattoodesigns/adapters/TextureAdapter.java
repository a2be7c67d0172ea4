/*
 * Shows texture images in a RecyclerView, with each entry an image URI string loaded by the
 * ImageLoader passed to the constructor. setTextures replaces the adapter's list and refreshes the
 * view. onCreateViewHolder inflates item_texture, and each holder wires a click handler to its
 * layout. onBindViewHolder clears the previous image, shows a spinner and starts the load, and the
 * load callbacks hide the spinner when it ends. Taps go to the OnTextureClickListener given to
 * setOnTextureClickListener, which needs to be set before any tile is tapped.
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

public class TextureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * This list is only emptied and refilled in place, never swapped, so the count RecyclerView
     * reads matches what was last notified.
     */
    private ArrayList<String> textures = new ArrayList<>();
    private ImageLoader imageLoader;
    private OnTextureClickListener itemClickListener;
    private String tag = this.getClass().getSimpleName();

    public interface OnTextureClickListener {
        void onItemClick(int pos, View v);
    }

    public TextureAdapter(Activity act, ImageLoader imageLoader) {
        this.activity = act;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_texture, parent, false);
        return new TextureViewHolder(v);
    }

    public class TextureViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private LinearLayout layout;
        private ProgressBar progressBar;

        public TextureViewHolder(View convertView) {
            super(convertView);
            layout = (LinearLayout) convertView.findViewById(R.id.lay_texture);
            image = (ImageView) convertView.findViewById(R.id.img_texture);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_texture);
            // Because the layout takes the click, the listener's view argument is the layout,
            // whose tag holds the texture URI.
            layout.setOnClickListener(clickListener);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position can be RecyclerView.NO_POSITION (-1) when the holder has no current
                // position, and it is not filtered before use.
                int pos = TextureViewHolder.this.getAdapterPosition();
                // setOnTextureClickListener must have been called first; otherwise this throws
                // NullPointerException.
                itemClickListener.onItemClick(pos, v);

            }
        };
    }

    public void clear() {
        textures.clear();
        notifyDataSetChanged();
    }

    public void setTextures(ArrayList<String> items) {
        // If items is null, the exception from addAll comes after clear. It is logged, and
        // notifyDataSetChanged still shows an empty list.
        try {
            this.textures.clear();
            this.textures.addAll(items);
        } catch (Exception e) {
            Logger.logError(e);
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int pos) {
        // The id is the index, so after setTextures the entry at index 2 reports id 2 whatever
        // texture it holds.
        return pos;
    }

    @Override
    public int getItemCount() {
        return textures.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TextureViewHolder viewHolder = (TextureViewHolder) holder;
        try {
            // The tag carries the texture URI so click handling can read it from the view.
            viewHolder.layout.setTag(textures.get(position));
            // The image is cleared both ways so a reused tile does not keep showing the previous
            // texture while the new one loads.
            viewHolder.image.setImageResource(0);
            viewHolder.image.setImageBitmap(null);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            Logger.debug(this.tag, "texture_path:" + textures.get(position));
            // The spinner is visible from the start of the load until it fails, completes or is
            // cancelled; each of these three callbacks hides it.
            imageLoader.displayImage(textures.get(position), viewHolder.image,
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
            // A failure such as an out-of-range position is logged, and the tile is left as far as
            // binding had reached.
            Logger.logError(e);
        }
    }

    public void setOnTextureClickListener(OnTextureClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
