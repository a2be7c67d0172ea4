/*
 * Pre-fills an EditText from the caller's extra and ends the activity with a result that the
 * caller started for a result reads back. OK always sends the current text, even when it is empty
 * or unchanged; the two buttons are the only paths that set a result here.
 */
package com.welralio.tattoodesigns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pixel.car.photo.editor.app.R;

/**
 * Edits the text screen's text: shows the "edit_text" extra; OK returns the edited text as
 * "edttext_path", cancel returns nothing.
 */
public class EditTextDialogActivity extends BaseActivity {
    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_dialog);

        editText = (EditText) findViewById(R.id.edt_text);
        String text = getIntent().getStringExtra("edit_text");
        if (text != null) {
            editText.setText(text);
            // Putting the cursor after the last character lets typing continue the text instead of
            // inserting at its start.
            editText.setSelection(text.length());
        }

        Button okButton = (Button) findViewById(R.id.btn_edit_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("edttext_path", editText.getText().toString());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.btn_edit_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extra is sent, so the caller must check the result code before reading the
                // text.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}
