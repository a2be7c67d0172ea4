/*
 * Sets up the process-wide image loader once per application start, with an in-memory LRU cache,
 * an unbounded disk cache under the app cache directory and a downloader that also serves colour
 * strings, then starts analytics. The gallery list and total count are plain fields for screens
 * that reach the application object; setImages stores its own copy of the list while getImages
 * hands out that live list.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.objects.ImageData;
import com.android.standin.AnalyticsClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.pixel.car.photo.editor.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Sets up the image loader and analytics, and keeps the ideas gallery's images and total count
 * for the details screens.
 */
public class MyApplication extends Application {
    private ArrayList<ImageData> images = new ArrayList<>();
    private int totalCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(this);
        initAnalytics();
    }

    private void initImageLoader(Context context) {
        // These defaults apply to every load that passes no options of its own, as
        // EraserActivity's loadImage does; ARGB_8888 keeps the alpha channel that transparent
        // images need.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new LruMemoryCache(16 * 1024 * 1024))
                .diskCache(new UnlimitedDiskCache(new File(context.getCacheDir(), "images")))
                .imageDownloader(new ColorImageDownloader(context))
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide singleton; a new application object starts it afresh.
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(config);
    }

    /**
     * Loads the usual schemes, and turns a colour string from AppUtils.colorToHex ("#AARRGGBB")
     * into a solid square image.
     */
    static class ColorImageDownloader extends BaseImageDownloader {
        private static final int COLOR_IMAGE_SIZE = 64;

        ColorImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            // Only strings starting with "#" are colours; null and every other scheme go to the
            // base class unchanged.
            if (imageUri == null || !imageUri.startsWith("#")) {
                return super.getStreamFromOtherSource(imageUri, extra);
            }
            int color;
            try {
                color = Color.parseColor(imageUri);
            } catch (IllegalArgumentException e) {
                // Rethrown as IOException, the type this method declares, so a malformed colour
                // such as "#12" fails like any unreadable image.
                throw new IOException("Not a colour: " + imageUri);
            }
            Bitmap bitmap = Bitmap.createBitmap(COLOR_IMAGE_SIZE, COLOR_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The square is encoded as PNG so the loader can decode it like a downloaded file; the
            // source bitmap is recycled once its bytes are copied out.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    public void initAnalytics() {
        AnalyticsClient.init(getString(R.string.app_name));
    }

    public void logEvent(String event, String name, String value) {
        AnalyticsClient.event(event, name, value);
    }

    public void logScreen(Activity activity, String name) {
        AnalyticsClient.screen(activity.getClass().getSimpleName(), name);
    }

    public ArrayList<ImageData> getImages() {
        return images;
    }

    public void setImages(ArrayList<ImageData> list) {
        // Copies the list, so later changes to the caller's list do not reach the stored one; a
        // null list throws.
        images = new ArrayList<>(list);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int count) {
        totalCount = count;
    }
}
