/*
 * Shows a grid of thumbnails after requesting the first PAGE_SIZE images from the server, each
 * time the view is created. A good response is stored in the application object first, then copied
 * into this fragment's own list by reload(), which the adapter reads. Because reload() is public,
 * the same list can be refreshed after the details screen adds pages. A tap hands the position,
 * the total count and the tapped image as JSON to DashboardActivity.
 */
package com.welralio.tattoodesigns.imagedetails;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.DashboardActivity;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.dialogs.AlertHelper;
import com.welralio.tattoodesigns.urls.ImageUrlFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * The ideas gallery: fetches the first page of images, keeps it in MyApplication for
 * ImageDetailsFragment and shows the thumbnails in a grid; a tap opens that image's details.
 */
public class DashboardFragment extends Fragment {

    /** ImageDetailsFragment's page size, so the pages it fetches follow on from this one. */
    private static final int PAGE_SIZE = 6;

    /**
     * The adapter's data; reload() refills it in place, so the adapter keeps the same list object.
     */
    private final ArrayList<ImageData> images = new ArrayList<>();
    /**
     * The server's total, passed on with each tap; 0 until the first reload().
     */
    private int totalCount = 0;
    private final AlertHelper alertHelper = new AlertHelper();
    private ThumbnailAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the GridView itself.
        GridView gridView = (GridView) inflater.inflate(R.layout.fragment_dashboard, container, false);
        adapter = new ThumbnailAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a DashboardActivity host can show details; under any other activity the tap
                // does nothing. Position and total travel as strings.
                if (getActivity() instanceof DashboardActivity) {
                    ((DashboardActivity) getActivity()).showImageDetails("" + position, "" + totalCount,
                            new Gson().toJson(images.get(position)));
                }
            }
        });
        // Runs on every view creation, so coming back to this fragment fetches the first page
        // again.
        loadFirstPage();
        return gridView;
    }

    private void loadFirstPage() {
        // Without a network an alert is shown and no request is made; nothing retries later.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        AppUtils.prepareRequest(getActivity(), client, true);
        client.get(getActivity(), ImageUrlFactory.getImagesUrl(getActivity()),
                ImageUrlFactory.buildPageParams(getActivity(), "0", "" + PAGE_SIZE), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The response can arrive after the fragment has left its activity, when
                // getActivity() would be null.
                if (!isAdded()) {
                    return;
                }
                try {
                    Category category = new Gson().fromJson(new String(response, StandardCharsets.UTF_8), Category.class);
                    // Accepted only with statuscode 1 and at least one image; any other body or a
                    // parse error falls through to the no-images message.
                    if (category != null && category.statuscode == 1 && category.imageData != null && !category.imageData.isEmpty()) {
                        MyApplication myapp = (MyApplication) getActivity().getApplicationContext();
                        myapp.setImages(category.imageData);
                        // A total_count that isn't a number throws here, after the images are
                        // already stored, and ends at the no-images message.
                        myapp.setTotalCount(Integer.parseInt(category.total_count));
                        reload(getActivity());
                        return;
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
                alertHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // Logged whether or not the fragment is still added; the message is shown only
                // when it is.
                Logger.debug("DashboardFragment", "images fetch failed: " + statusCode + " " + error);
                if (isAdded()) {
                    alertHelper.showMessage(getActivity(), getString(R.string.no_service_available));
                }
            }
        });
    }

    /** Shows the images kept in MyApplication again, with any pages the details screen added. */
    public void reload(Activity activity) {
        // Reads whatever list the application object holds now. Before onCreateView the adapter is
        // null, and only the list is filled.
        MyApplication myapp = (MyApplication) activity.getApplicationContext();
        images.clear();
        images.addAll(myapp.getImages());
        totalCount = myapp.getTotalCount();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class ThumbnailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public ImageData getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as is; item_idea must inflate to a bare ImageView for this
            // cast to hold.
            ImageView thumbnail = (ImageView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_idea, parent, false));
            // Each bound cell loads the image's plain address, without the height parameter.
            ImageLoader.getInstance().displayImage(ImageUrlFactory.getImageUrl(parent.getContext(), images.get(position)), thumbnail);
            return thumbnail;
        }
    }
}
