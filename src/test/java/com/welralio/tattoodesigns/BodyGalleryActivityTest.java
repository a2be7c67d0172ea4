/*
 * Robolectric tests that drive BodyGalleryActivity. A stored tile returns its path. The add-photo
 * tile starts a content picker, hands the picked file to CropActivity and passes the crop result
 * back as the gallery's own result. Without storage permission the add button only requests it,
 * and cancel finishes with RESULT_CANCELED. Each test builds a fresh activity and reads started
 * intents through its shadow. getNextStartedActivity removes intents in the order they were
 * started, so the picker and crop intents are taken one after another.
 */
package com.welralio.tattoodesigns;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: body gallery tiles, the add-photo tile through picker and crop, and cancel. */
@RunWith(RobolectricTestRunner.class)
public class BodyGalleryActivityTest {
    /** A picked image that neither the media store nor a stream can give. */
    static final Uri UNRESOLVED = Uri.parse("content://media/external/images/media/99");

    @Test
    public void storedTileReturnsBodyPartsPath() {
        // The shared helper gets the list id, the "body_parts" key, position 2 and a drawable
        // location; only the path extra of the intent it returns is checked here.
        Intent result = PickerActivitiesTest.pickStored(BodyGalleryActivity.class, R.id.list_body_parts,
                "body_parts", 2, "drawable://2130837734");
        assertEquals(PickerActivitiesTest.STORED, result.getStringExtra("body_parts_path"));
    }

    @Test
    public void addPhotoTilePicksThenCropsAndReturnsBothPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted first, so the add tile goes straight to the picker
        // instead of the permission request exercised in the last test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app.getCacheDir(), "photo.png");
        // An empty file is enough, because only its absolute path is compared with what the crop
        // screen receives, never its contents.
        new FileOutputStream(photo).close();
        BodyGalleryActivity activity = Robolectric.buildActivity(BodyGalleryActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        RecyclerView list = activity.findViewById(R.id.list_body_parts);

        // Position 0 is the add-photo tile, and clicking it must start an ACTION_GET_CONTENT
        // picker.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A file: Uri resolves to the file's own path, which the crop intent must carry as
        // image_uri.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("image_uri"));
        // A later pick whose location gives no file crops nothing, not the earlier photo.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // UNRESOLVED yields no file, so the activity must start nothing and show the
        // missing-picture toast rather than reuse photo's path from the first pick.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(UNRESOLVED));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(app.getString(R.string.msg_picture_not_exist_in_memory_card), ShadowToast.getTextOfLatestToast());
        // Answering the crop intent captured before the second pick shows that the earlier crop
        // still completes and its two extras are forwarded unchanged as the result.
        shadow.receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("crop_path", "/crops/cropped.png").putExtra("image_path", photo.getAbsolutePath()));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("/crops/cropped.png", shadow.getResultIntent().getStringExtra("crop_path"));
        assertEquals(photo.getAbsolutePath(), shadow.getResultIntent().getStringExtra("image_path"));
    }

    @Test
    public void addPhotoWithoutPermissionAsksThenCancelReturnsCanceled() {
        BodyGalleryActivity activity = Robolectric.buildActivity(BodyGalleryActivity.class).setup().get();

        activity.findViewById(R.id.img_add_phoho).performClick();
        // With no permissions granted, the click starts only the permission-request intent, and
        // the request uses AdConstants.PERMISSION_REQUEST_CODE.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(AdConstants.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Asking for permission leaves the activity open; only the cancel button finishes it.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.img_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
