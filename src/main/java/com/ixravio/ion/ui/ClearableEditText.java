package com.ixravio.ion.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cernerpowerchart.inventory.R;

/**
 * A FrameLayout holding an EditText and a clear button that is shown only while the text is
 * non-empty.
 */
public class ClearableEditText extends FrameLayout {

    public EditText editText;
    public ImageView clearButton;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate the custom edit text
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // Attaching to this view makes the inflated children its own, which the findViewById
            // calls below rely on.
            inflater.inflate(R.layout.custom_clearable_edit_text, this, true);
        }

        // Declare the sub views
        editText = (EditText) findViewById(R.id.clearable_edit_text);
        clearButton = (ImageView) findViewById(R.id.clearable_button);

        // Set up initial behaviors
        clearButton.setVisibility(View.GONE);
        // The button starts hidden and only a later text change can show it.
        clearButton.setOnClickListener(new ClearButtonClickHandler());
        editText.addTextChangedListener(new ClearableTextWatcher());
    }

    /**
     * Custom TextWatcher to detect and handle text entered into our custom EditText.
     */
    public class ClearableTextWatcher implements TextWatcher {

        /**
         * Visibility changes only when the text crosses between empty and non-empty; other edits
         * leave it as is.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // If the text isn't empty and our button is gone, make the button visible
            if (charSequence.length() > 0
                    && clearButton.getVisibility() == View.GONE) {
                clearButton.setVisibility(View.VISIBLE);
            } else if (charSequence.length() == 0
                    && clearButton.getVisibility() == View.VISIBLE) {
                clearButton.setVisibility(View.GONE);
            }
        }

        // These must be implemented because of the TextWatcher, but do nothing
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // Do nothing with these events
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Do nothing with these events
        }
    }


    /**
     * Custom click handler for out EditText's button. This handler clear's the text from the custom
     * EditText component's EditText sub view.
     */
    public class ClearButtonClickHandler implements OnClickListener {
        /**
         * Setting empty text makes the watcher see length 0 and hide the button, so no hide is
         * needed here.
         */
        @Override
        public void onClick(View view) {

            // Clear the text by replacing it with an empty string
            editText.setText("");
        }
    }

}
