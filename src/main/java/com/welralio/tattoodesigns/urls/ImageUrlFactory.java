package com.welralio.tattoodesigns.urls;

import android.content.Context;
import android.net.Uri;

import com.android.objects.ImageData;
import com.loopj.android.http.RequestParams;
import com.pixel.car.photo.editor.app.R;

/**
 * The image server's addresses, all under the image_server_url setting.
 */
public class ImageUrlFactory {

    public static String getBaseUrl(Context context) {
        return context.getString(R.string.image_server_url);
    }

    public static String getMetaDataUrl(Context context) {
        return getBaseUrl(context) + "/meta_data";
    }

    /** One page of the ideas gallery; see buildPageParams. */
    public static String getImagesUrl(Context context) {
        return getBaseUrl(context) + "/images";
    }

    public static RequestParams buildPageParams(Context context, String start, String limit) {
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("limit", limit);
        return params;
    }

    public static String getImageUrl(Context context, ImageData image) {
        return getBaseUrl(context) + "/files/images/" + Uri.encode(image.name);
    }

    /** The image for a screen height; the server sends the full image, the loader scales it. */
    public static String getScaledImageUrl(Context context, ImageData image, int height) {
        return getImageUrl(context, image) + "?height=" + height;
    }
}
