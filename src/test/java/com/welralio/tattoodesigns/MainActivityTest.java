/*
 * Robolectric tests, with native graphics, that launch the MainActivity editor with a crop_path
 * extra and an optional image_path and drive its tools. These cover changing the image, layers,
 * border, background, filters, brush, flip, rotate, zoom lock, layer handles and saving. Most
 * tools start another screen that pick() answers with RESULT_OK and the given extras. idle()
 * advances the looper clock so new views are laid out before pixels are read. Results are checked
 * on the foreground bitmap through fg() or on a capture of the whole frame through frame(), and
 * open() first waits for the foreground bitmap.
 */
package com.welralio.tattoodesigns;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.magicBrushView.MagicBrushView;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.views.StickerView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10, J11, J19, J21 to J25: the editor, launched as the home screen and the pickers launch it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The colour expected at pixel (120, 160) of the default foreground, used as the unfiltered
     * reference.
     */
    private static final int SKIN = Color.rgb(235, 200, 170);

    private MainActivity open(String cropPath, String imagePath) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("crop_path", cropPath);
        // crop_path is always sent, even when empty; image_path is added only when given.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                imagePath == null ? intent : intent.putExtra("image_path", imagePath)).setup().get();
        assertTrue(TestSupport.waitFor(() -> fg(activity) != null));
        return activity;
    }

    private static Bitmap fg(MainActivity activity) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_main_fg)).getDrawable();
        // Null until the activity has shown an image, which is what open() waits for.
        return d == null ? null : d.getBitmap();
    }

    private static String png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Each colour and size gets its own name, so images in one test don't overwrite each
        // other; for example Color.BLUE at size 20 gives test_ff0000ff20.
        return AppUtils.saveBitmap(RuntimeEnvironment.getApplication(), bitmap, "test_" + Integer.toHexString(color) + size, 100, "png");
    }

    /** Clicks a tool, then answers the screen it started. */
    private static Intent pick(MainActivity activity, int tool, Intent data) {
        activity.findViewById(tool).performClick();
        // The started intent is both answered and returned, so callers can inspect what the tool
        // launched.
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        idle();
        return started;
    }

    /** Lets the looper's clock run on, so new views get laid out. */
    private static void idle() {
        // Running 100 ms of looper time, not only the tasks already due, lets delayed layout and
        // posted work finish.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static Bitmap frame(MainActivity activity) {
        return AppUtils.captureView(activity.findViewById(R.id.frameMainLayout));
    }

    private static void touch(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last is UP and any pairs between are MOVE, all with one
            // timestamp; two equal pairs such as (5, 5, 5, 5) make a plain tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
        }
        idle();
    }

    private static void clickSwatchAndOk(int swatch) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).getChildAt(swatch).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensOnDefaultOrCroppedImageAndFinishesWithoutCropPath() throws Exception {
        assertEquals(SKIN, fg(open("", null)).getPixel(120, 160));
        String crop = png(Color.BLUE, 20);
        assertEquals(Color.BLUE, fg(open(crop, null)).getPixel(0, 0));
        // With no crop_path extra at all, the editor finishes during setup.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void changeImageAsksPermissionThenPicksAndCrops() throws Exception {
        MainActivity activity = open("", null);
        activity.findViewById(R.id.lay_main_change_image).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions and results are passed as null, so the activity must go on from the request
        // code and its own permission state.
        activity.onRequestPermissionsResult(AdConstants.PERMISSION_REQUEST_CODE, null, null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        String picked = png(Color.GREEN, 30);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getStringExtra("image_uri"));
        String cropped = png(Color.RED, 30);
        // The crop result replaces the foreground with the cropped image, here the red PNG.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("crop_path", cropped).putExtra("image_path", picked));
        assertEquals(Color.RED, fg(activity).getPixel(0, 0));
        // A later pick whose location gives no file crops nothing, not the earlier pick.
        pick(activity, R.id.lay_main_change_image, new Intent().setData(BodyGalleryActivityTest.UNRESOLVED));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_picture_not_exist_in_memory_card), ShadowToast.getTextOfLatestToast());

        // With body parts in the meta data and a connection, the body gallery opens instead.
        AppUtils.putPreference(activity, "meta_data", "{\"body_parts\":[\"a.png\"]}");
        // Permission is already granted at this point, so the click goes straight to the body
        // gallery choice.
        activity.findViewById(R.id.lay_main_change_image).performClick();
        assertEquals(BodyGalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedLayersBorderAndBackgroundReachTheFrame() throws Exception {
        MainActivity activity = open("", null);
        pick(activity, R.id.lay_main_sticker, new Intent().putExtra("sticker_path", "file://" + png(Color.CYAN, 40)));
        pick(activity, R.id.lay_main_tatoos, new Intent().putExtra("tattoos_path", "file://" + png(Color.BLACK, 30)));
        ViewGroup layers = (ViewGroup) activity.findViewById(R.id.mContentStickerView);
        assertTrue(TestSupport.waitFor(() -> layers.getChildCount() == 2));
        pick(activity, R.id.lay_main_add_text, new Intent().putExtra("text_path", png(Color.MAGENTA, 20)));
        assertEquals(3, layers.getChildCount());
        touch(activity.findViewById(R.id.frameMainLayout), 5, 5, 5, 5); // a tap on the main image deselects
        Bitmap frame = frame(activity);
        // Layers are centred with the last one on top, at one frame pixel per image pixel. The
        // 20-px magenta text covers the centre, x + 12 is past its half width of 10 and lands on
        // the 30-px black tattoo, and x + 17 is past the tattoo's 15 and lands on the 40-px cyan
        // sticker.
        assertEquals(Color.MAGENTA, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        assertEquals(Color.BLACK, frame.getPixel(frame.getWidth() / 2 + 12, frame.getHeight() / 2));
        assertEquals(Color.CYAN, frame.getPixel(frame.getWidth() / 2 + 17, frame.getHeight() / 2));

        pick(activity, R.id.lay_main_bg_background, new Intent().putExtra("background_path", "file://" + png(Color.YELLOW, 8)));
        pick(activity, R.id.lay_main_outline, new Intent().putExtra("border_path", "file://" + png(0x40FF0000, 8)));
        View frameView = activity.findViewById(R.id.frameMainLayout);
        assertTrue(TestSupport.waitFor(() -> frameView.getForeground() != null
                && ((ImageView) activity.findViewById(R.id.img_main_bg)).getDrawable() != null));
        // The semi-transparent border becomes the frame's foreground with its alpha kept, checked
        // at pixel (0, 0).
        assertEquals(0x40FF0000, ((BitmapDrawable) frameView.getForeground()).getBitmap().getPixel(0, 0));

        // The shipped border is a ring: its colour at the edge, the photo in the middle.
        pick(activity, R.id.lay_main_outline, new Intent().putExtra("border_path", "assets://border/border_1.png"));
        assertTrue(TestSupport.waitFor(() -> ((BitmapDrawable) frameView.getForeground()).getBitmap().getPixel(0, 0) == 0xFF1565C0));
        frame = frame(activity);
        assertEquals(0xFF1565C0, frame.getPixel(1, 1));
        // The centre still shows the magenta text layer inside the ring.
        assertEquals(Color.MAGENTA, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    @Test
    public void backgroundColourBecomesTheFrameForeground() throws Exception {
        MainActivity activity = open("", null);
        activity.findViewById(R.id.lay_main_bg_color).performClick();
        // Swatch 0 is confirmed, and the chosen colour becomes the frame's foreground rather than
        // a background behind the photo.
        clickSwatchAndOk(0);
        View frame = activity.findViewById(R.id.frameMainLayout);
        assertTrue(TestSupport.waitFor(() -> frame.getForeground() != null));
        // The swatch keeps the initial colour's alpha, so the photo shows through.
        assertEquals(0x80FF0000, ((BitmapDrawable) frame.getForeground()).getBitmap().getPixel(0, 0));
        // Because the foreground is half transparent, the captured centre blends with the photo
        // and is not pure red.
        assertNotEquals(Color.RED, AppUtils.captureView(frame).getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    private static void clickItem(MainActivity activity, int list, int position) throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(list);
        // Scrolling first, then idling, makes a view holder exist for the position; without it
        // findViewHolderForAdapterPosition returns null for off-screen items.
        recycler.scrollToPosition(position);
        idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void filterChangesTheMainImage() throws Exception {
        MainActivity activity = open("", null);
        activity.findViewById(R.id.lay_main_photo_effect).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_filters).getVisibility());
        clickItem(activity, R.id.list_filters, 8);
        // Filter 8 shows up asynchronously, so the wait ends once the reference pixel leaves SKIN,
        // and then its exact value rgb(20, 55, 85) is checked; position 0 restores SKIN.
        assertTrue(TestSupport.waitFor(() -> fg(activity).getPixel(120, 160) != SKIN));
        assertEquals(Color.rgb(20, 55, 85), fg(activity).getPixel(120, 160));
        clickItem(activity, R.id.list_filters, 0);
        assertTrue(TestSupport.waitFor(() -> fg(activity).getPixel(120, 160) == SKIN));
    }

    @Test
    public void brushPaintsUndoAndClearRemove() throws Exception {
        MainActivity activity = open("", null);
        MagicBrushView brush = (MagicBrushView) activity.findViewById(R.id.magic_brush_view);
        activity.findViewById(R.id.lay_main_magic_brush).performClick();
        clickItem(activity, R.id.list_brush, 8);
        // 600 ms of looper time run after choosing a brush, before brushDisabled is checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(brush.brushDisabled);

        // A stroke from (30, 30) to (130, 30) passes through (80, 30), which must carry 0xFFE53935
        // in the frame capture.
        touch(brush, 30, 30, 130, 30, 130, 30);
        assertEquals(0xFFE53935, frame(activity).getPixel(80, 30));
        // Undo removes that stroke; delete then clears a new dot at (30, 30), so each action is
        // checked on a pixel it covered.
        activity.findViewById(R.id.img_brush_undo).performClick();
        assertNotEquals(0xFFE53935, frame(activity).getPixel(80, 30));
        touch(brush, 30, 30, 30, 30);
        activity.findViewById(R.id.img_brush_delete).performClick();
        assertNotEquals(0xFFE53935, frame(activity).getPixel(30, 30));
        // Closing the brush disables drawing and hides its panel.
        activity.findViewById(R.id.img_close_brush).performClick();
        assertTrue(brush.brushDisabled);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_brush).getVisibility());
    }

    @Test
    public void flipRotateAndZoomLock() throws Exception {
        // An image of its own whose flip shows: blue left, red right.
        Bitmap halves = Bitmap.createBitmap(new int[]{Color.BLUE, Color.RED}, 2, 1, Bitmap.Config.ARGB_8888);
        String image = AppUtils.saveBitmap(RuntimeEnvironment.getApplication(), halves, "test_halves", 100, "png");
        // Passing the same file as crop_path and image_path opens the editor on the two-pixel
        // image.
        MainActivity activity = open(image, image);
        ImageView main = (ImageView) activity.findViewById(R.id.img_main_fg);
        // A 30-px drag to the right sets translationX to 30 while unlocked; after the lock, a
        // larger drag leaves it at 30.
        touch(main, 50, 50, 80, 50, 80, 50);
        assertEquals(30f, main.getTranslationX(), 0f);
        activity.findViewById(R.id.img_zoom_rotate_lock).performClick();
        touch(main, 50, 50, 90, 90, 90, 90);
        assertEquals(30f, main.getTranslationX(), 0f);

        activity.findViewById(R.id.lay_main_flip).performClick();
        // The flip acts on the foreground bitmap itself, so pixel (0, 0) becomes red.
        assertEquals(Color.RED, fg(activity).getPixel(0, 0));
        activity.findViewById(R.id.lay_main_rotate_image).performClick();
        // One rotate click sets the view's rotation to 90 degrees.
        assertEquals(90f, main.getRotation(), 0f);
    }

    @Test
    public void layerHandlesEditColourBringToFrontAndDelete() throws Exception {
        MainActivity activity = open("", null);
        // Two black text layers are centred in the frame: a 160-px one first, then a 40-px one on
        // top.
        pick(activity, R.id.lay_main_add_text, new Intent().putExtra("text_path", png(Color.BLACK, 160)));
        pick(activity, R.id.lay_main_add_text, new Intent().putExtra("text_path", png(Color.BLACK, 40)));
        ViewGroup layers = (ViewGroup) activity.findViewById(R.id.mContentStickerView);
        StickerView big = (StickerView) layers.getChildAt(0);
        StickerView small = (StickerView) layers.getChildAt(1);
        float cx = layers.getWidth() / 2f;
        float cy = layers.getHeight() / 2f;

        // Edit handle (top right) of the selected, small layer: bars, then the colour picker.
        touch(layers, cx + 20, cy - 20, cx + 20, cy - 20);
        Dialog layerDialog = ShadowDialog.getLatestDialog();
        ((SeekBar) layerDialog.findViewById(R.id.seek_bar_layer_green)).setProgress(100);
        layerDialog.findViewById(R.id.btn_layer_pick_color).performClick();
        clickSwatchAndOk(0);
        assertEquals(255, ((SeekBar) layerDialog.findViewById(R.id.seek_bar_layer_red)).getProgress());
        // Done copies the bars into the layer's colour.
        layerDialog.findViewById(R.id.btn_layer_done).performClick();
        assertEquals(255, small.getLayerRed());
        assertEquals(0, small.getLayerGreen());
        // The swatch keeps the starting colour's alpha (0x80): half red over the big black layer.
        assertEquals(0xFF800000, frame(activity).getPixel((int) cx, (int) cy));

        // A touch on the big layer only (the small one lets it through) selects it; its bottom
        // left handle brings it to the front, its top left one deletes it.
        touch(layers, cx - 60, cy + 60, cx - 60, cy + 60);
        touch(layers, cx - 80, cy + 80, cx - 80, cy + 80);
        // Bringing to front moves the big layer to the last child index.
        assertSame(big, layers.getChildAt(1));
        touch(layers, cx - 80, cy - 80, cx - 80, cy - 80);
        // Deleting removes the big layer, leaving the small one alone at index 0.
        assertEquals(1, layers.getChildCount());
        assertSame(small, layers.getChildAt(0));
    }

    @Test
    public void saveWritesPngAndOpensShareScreen() throws Exception {
        MainActivity activity = open("", null);
        activity.findViewById(R.id.imagesave).performClick();
        // The saved intent is awaited with peekNextStartedActivity, which leaves it queued for the
        // read below.
        assertTrue(TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("image_uri"));
        assertTrue(saved.getName().endsWith(".png") && saved.getParentFile().equals(AppUtils.getSaveFolder()));
        // The saved PNG is as wide as a capture of the frame.
        assertEquals(frame(activity).getWidth(), TestSupport.decode(saved.getPath()).getWidth());
        // A RESULT_OK return from the share screen finishes the editor, even with null data.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithEditsAsksToSaveOrDiscard() throws Exception {
        MainActivity activity = open("", null);
        // A save that cannot write its file says so and keeps the edits.
        File folder = AppUtils.getSaveFolder();
        folder.getParentFile().mkdirs();
        // A plain file where the save folder should be makes the save fail.
        assertTrue(folder.createNewFile());
        activity.findViewById(R.id.imagesave).performClick();
        assertTrue(TestSupport.waitFor(() -> activity.getString(R.string.msg_failed_to_save_image).equals(ShadowToast.getTextOfLatestToast())));
        // After the failure no share screen starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button discards the edits and finishes the editor.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
