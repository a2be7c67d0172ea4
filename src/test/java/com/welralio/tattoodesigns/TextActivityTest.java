/*
 * Drives the text screen under Robolectric with native graphics. open builds and sets up
 * TextActivity, first recording the Play Store package as the app's installer when fromStore is
 * true. click performs a view's click and then runs the main looper so that posted work settles.
 * One test edits the text through EditTextDialogActivity, picks a colour and a style from dialogs,
 * applies, and checks the saved PNG pixel by pixel. Another picks a texture and a font from their
 * panels. The last shows that the clicked controls do nothing when the installer is not the store.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pixel.car.photo.editor.app.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the text screen, behind the install check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextActivityTest {

    /**
     * The installer has to be set before the build, because buildActivity(...).setup() creates and
     * sets up the activity in one call.
     */
    private TextActivity open(boolean fromStore) {
        if (fromStore) {
            RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(
                    RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending");
        }
        return Robolectric.buildActivity(TextActivity.class).setup().get();
    }

    /**
     * Idling the main looper after the click lets posted work, such as showing a dialog, run
     * before the test inspects the screen.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void applyWritesEditedColouredStyledText() throws Exception {
        TextActivity activity = open(true);
        TextView demo = (TextView) activity.findViewById(R.id.txt_demo_view);

        // Edit: the dialog screen gets the text and returns the edited one.
        click(activity, R.id.lay_main_add_edit_text);
        // getNextStartedActivity returns the queued intent and removes it, so the edit intent is
        // taken once here and reused later for receiveResult.
        Intent editIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditTextDialogActivity.class.getName(), editIntent.getComponent().getClassName());
        // The dialog screen is built from the intent the text screen sent, so its field starts
        // with the current text, "Your Text".
        EditTextDialogActivity edit = Robolectric.buildActivity(EditTextDialogActivity.class, editIntent).setup().get();
        EditText field = (EditText) edit.findViewById(R.id.edt_text);
        assertEquals("Your Text", field.getText().toString());
        field.setText("Rose");
        edit.findViewById(R.id.btn_edit_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric does not pass results between activities by itself, so receiveResult hands
        // the dialog's result intent back to the text screen for the original request.
        shadowOf(activity).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Rose", demo.getText().toString());

        // Colour: the first of 12 swatches (red), confirmed with OK.
        click(activity, R.id.lay_main_font_color);
        AlertDialog colorDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The swatches are the first child of the dialog's custom container, held in a GridLayout.
        GridLayout swatches = (GridLayout) ((ViewGroup) colorDialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals(12, swatches.getChildCount());
        swatches.getChildAt(0).performClick();
        colorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The chosen colour reaches the text as a LinearGradient shader on its paint, not as a
        // plain text colour.
        assertTrue(demo.getPaint().getShader() instanceof LinearGradient);

        // Style: bold.
        click(activity, R.id.lay_main_font_style);
        ListView styles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so the adapter builds one for position 1, the bold
        // entry; 1 is also passed as the row id.
        styles.performItemClick(styles.getAdapter().getView(1, null, styles), 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(demo.getTypeface().isBold());
        // Normal after bold is not bold.
        click(activity, R.id.lay_main_font_style);
        styles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No looper idle follows here, and the assertion still passes, so the style change takes
        // effect within the item click itself.
        styles.performItemClick(styles.getAdapter().getView(0, null, styles), 0, 0);
        assertFalse(demo.getTypeface().isBold());

        click(activity, R.id.img_applay);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Applying finishes the screen with RESULT_OK, and the text_path extra names a PNG ending
        // in Text_1.png.
        String path = shadowOf(activity).getResultIntent().getStringExtra("text_path");
        assertTrue(path.endsWith("Text_1.png"));
        Bitmap png = TestSupport.decode(path);
        View frame = activity.findViewById(R.id.frm_txt_view_layout);
        // The PNG takes the frame's width and height. It is also narrower than the paint's
        // measured width of "Your Text", so it is not sized to that string.
        assertEquals(frame.getWidth(), png.getWidth());
        assertEquals(frame.getHeight(), png.getHeight());
        assertTrue(png.getWidth() < demo.getPaint().measureText("Your Text"));
        // Red, at the alpha of the starting colour (0x80).
        int red = 0;
        for (int x = 0; x < png.getWidth(); x++) {
            for (int y = 0; y < png.getHeight(); y++) {
                int pixel = png.getPixel(x, y);
                // 0x80FF0000 is alpha 0x80 with full red. Every pixel must be exactly that or less
                // opaque, so no other colour appears in the output.
                assertTrue(pixel == 0x80FF0000 || Color.alpha(pixel) < 0x80);
                if (pixel == 0x80FF0000) {
                    red++;
                }
            }
        }
        // More than 50 exact red pixels shows the text itself was drawn, not just an empty
        // transparent frame.
        assertTrue(red > 50);
    }

    @Test
    public void textureAndFontChangePaint() throws Exception {
        // The texture URLs come from the meta_data JSON in the default shared preferences, so it
        // is written before the activity is built. With one URL listed, the adapter still reports
        // 3 items.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).edit()
                .putString("meta_data", "{\"textures\":[\"http://127.0.0.1:8765/files/textures/stone.png\"]}").commit();
        TextActivity activity = open(true);
        TextView demo = (TextView) activity.findViewById(R.id.txt_demo_view);

        click(activity, R.id.lay_main_font_texture);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_texture).getVisibility());
        RecyclerView textures = (RecyclerView) activity.findViewById(R.id.list_texture);
        assertEquals(3, textures.getAdapter().getItemCount());
        // Rows are laid out only after the looper runs, so the test waits for children before
        // clicking the second row.
        TestSupport.waitFor(() -> textures.getChildCount() > 0);
        textures.getChildAt(1).performClick();
        // The texture bitmap loads in the background, so the BitmapShader appears only while
        // waitFor keeps running the looper.
        assertTrue(TestSupport.waitFor(() -> demo.getPaint().getShader() instanceof BitmapShader));

        // Opening the font panel closes the texture panel.
        click(activity, R.id.lay_main_font_face);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_texture).getVisibility());
        RecyclerView fonts = (RecyclerView) activity.findViewById(R.id.list_font_face);
        assertEquals(3, fonts.getAdapter().getItemCount());
        TestSupport.waitFor(() -> fonts.getChildCount() > 0);
        Typeface before = demo.getTypeface();
        View row = fonts.getChildAt(0);
        // Font rows carry a tag. Clicking the first row replaces the typeface with a different
        // instance right away.
        assertNotNull(row.getTag());
        row.performClick();
        assertNotSame(before, demo.getTypeface());
    }

    @Test
    public void unverifiedInstallDoesNothing() {
        // Without the store installer, apply, edit, font face and colour each do nothing. The
        // screen is not finishing, no activity starts, the font panel stays hidden and no dialog
        // is shown.
        TextActivity activity = open(false);

        click(activity, R.id.img_applay);
        click(activity, R.id.lay_main_add_edit_text);
        click(activity, R.id.lay_main_font_face);
        click(activity, R.id.lay_main_font_color);

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_fontface).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
