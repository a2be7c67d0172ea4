/*
 * Lets the user pick a body-part image, either a stored one or a photo of their own that gets
 * cropped, and returns the choice to the calling activity. The grid shows an add-photo tile first,
 * then the body parts from the "meta_data" preference. Tapping a stored part returns its path
 * under "body_parts_path". The add-photo tile and the img_add_phoho button both go through
 * onAddPhotoClick. With permission, that opens the system image picker (request 333); the picked
 * Uri becomes a file in imageFile, which cropImage sends to CropActivity (request 218). A crop
 * result with both "image_path" and "crop_path" is passed back unchanged with RESULT_OK.
 */
package com.welralio.tattoodesigns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.android.objects.MetaDataCategory;
import com.google.gson.Gson;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.ads.UriPathUtils;
import com.welralio.tattoodesigns.adapters.StickerAdapter;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class BodyGalleryActivity extends BaseActivity {

    private String TAG = "BodyGalleryActivity";

    private RecyclerView recyclerView;
    private StickerAdapter adapter;
    /**
     * Package-private, and null when ImageLoader.getInstance() threw in initData.
     */
    ImageLoader imageLoader;

    private MetaDataCategory metaData;
    private String jsonText;
    private Type type;

    private ArrayList<String> bodyParts = new ArrayList<String>();
    /**
     * Set only by the picker branch of onActivityResult and read by cropImage. The two share this
     * field instead of passing the file as a parameter.
     */
    File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_gallery);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Both calls run before the adapter is created, since it takes imageLoader and the filled
        // bodyParts list.
        initData();
        loadBodyParts();

        recyclerView = (RecyclerView) findViewById(R.id.list_body_parts);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        adapter = new StickerAdapter(getActivity(), imageLoader);
        recyclerView.setAdapter(adapter);
        adapter.setStickers(bodyParts);

        recyclerView.setHasFixedSize(true);

        adapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                try {

                    String body_part_path = (String) view.getTag();
                    if (body_part_path != null && body_part_path.length() != 0) {
                        if (body_part_path.startsWith("drawable://")) {
                            onAddPhotoClick();
                        } else {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("body_parts_path", body_part_path);

                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        });

        ImageView img_cancel = (ImageView) findViewById(R.id.img_cancel);
        img_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // This button shares addPhotoListener with the grid's first tile, so both paths run the
        // same permission check.
        ImageView img_add_phoho = (ImageView) findViewById(R.id.img_add_phoho);
        img_add_phoho.setOnClickListener(addPhotoListener);

        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadAds();
            loadInterstitialAd();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    // Initialize objects
    private void initData() {

        try {
            imageLoader = ImageLoader.getInstance();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private void loadBodyParts() {
        bodyParts.clear();

        // First tile is the "add photo" entry that opens the image picker
        bodyParts.add("drawable://" + R.drawable.body_gallery_add_photo);

        // An empty preference leaves only the add-photo tile in the grid.
        jsonText = AppUtils.getPreference(getActivity(), "meta_data", "");
        if (jsonText != null && jsonText.length() > 0) {
            Logger.debug(TAG, "response:" + jsonText);
            type = new TypeToken<MetaDataCategory>() {

            }.getType();
            metaData = new Gson().fromJson(jsonText, type);

            // Only bodyPartsDatas from the parsed metadata is used here.
            if (metaData != null) {
                if (metaData.bodyPartsDatas != null &&
                        !metaData.bodyPartsDatas.isEmpty()) {
                    Logger.debug(TAG, "body_parts ArrayList:" + metaData.bodyPartsDatas.size());

                    bodyParts.addAll(metaData.bodyPartsDatas);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            jsonText = null;
            type = null;
            metaData = null;

            bodyParts.clear();

            adapter.clear();

            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Wraps onAddPhotoClick so that a failure while checking permissions or starting the picker is
     * logged rather than thrown.
     */
    View.OnClickListener addPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                onAddPhotoClick();
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    };

    private void onAddPhotoClick() {

        // Without permission, only the request is made with AdConstants.PERMISSION_REQUEST_CODE, and no
        // picker is opened in this call.
        if (hasPermissions()) {
            pickImage();
        } else {
            askPermissions(AdConstants.PERMISSION_REQUEST_CODE);
        }
    }

    public void pickImage() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            startActivityForResult(intent, 333);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // The picker result is turned into a file path. cropImage() runs on every RESULT_OK, even
        // when no path was resolved. In that case imageFile is null, and cropImage shows the
        // not-found message.
        if (requestCode == 333) {
            if (resultCode == RESULT_OK) {
                // Reset on every picker result, so a file from an earlier pick is never cropped
                // again.
                imageFile = null;

                if (imageReturnedIntent != null) {
                    if (imageReturnedIntent.getData() != null) {
                        Uri uri = imageReturnedIntent.getData();
                        Logger.debug(TAG, "tmp_fileUri : " + uri.getPath());

                        // UriPathUtils turns the content Uri into a filesystem path. A null or
                        // empty result leaves imageFile null.
                        String selectedImagePath = UriPathUtils.getPath(getActivity(), uri);

                        if (selectedImagePath != null && selectedImagePath.length() != 0) {
                            Logger.debug(TAG, "selectedImagePath : " + selectedImagePath);

                            imageFile = new File(selectedImagePath);
                            Logger.debug(TAG, "fileUri : " + imageFile.getAbsolutePath());
                        }
                    }
                }
                cropImage();
            }
        }
        else if (requestCode == 218) {
            if (resultCode == RESULT_OK) {
                if (imageReturnedIntent != null && imageReturnedIntent.getExtras() != null) {
                    // Both extras must be present. If either is missing, the method returns
                    // without setting a result, and this activity stays open.
                    if (!imageReturnedIntent.getExtras().containsKey("crop_path"))
                        return;

                    if (!imageReturnedIntent.getExtras().containsKey("image_path"))
                        return;

                    String crop_path = imageReturnedIntent.getStringExtra("crop_path");
                    String image_path = imageReturnedIntent.getStringExtra("image_path");

                    // Both paths must also be non-empty. For example, an empty crop_path ends here
                    // with no result.
                    if (crop_path != null && crop_path.length() != 0 && image_path != null &&
                            image_path.length() != 0) {
                        Logger.debug(TAG, "crop_path::" + crop_path);
                        Logger.debug(TAG, "image_path::" + image_path);

                        try {
                            // The caller gets both the original image path and the cropped one,
                            // under the same keys CropActivity used.
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("image_path", image_path);
                            returnIntent.putExtra("crop_path", crop_path);

                            setResult(RESULT_OK, returnIntent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public void cropImage() {
        // The file has to exist on disk as well as be non-null. So a resolved path to a file that
        // is no longer there also shows the message.
        if (imageFile != null && imageFile.exists()) {
            String file_path = imageFile.getAbsolutePath();

            Logger.debug(TAG, "file_path::" + file_path);

            Intent intent = new Intent(getActivity(), CropActivity.class);
            // The absolute file path goes under the key "image_uri", even though it is a path and
            // not a Uri string.
            intent.putExtra("image_uri", file_path);

            // Its result comes back to onActivityResult as request 218.
            launchForResult(getActivity(), intent, 218);

        } else {
            alertHelper.showMessage(getActivity(), getString(R.string.msg_picture_not_exist_in_memory_card));
        }
    }
}
