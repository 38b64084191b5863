package org.torrolia.pamplona.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import org.torrolia.pamplona.R;

/**
 * This class is for making an autoCompleteTextView with an x inside it for deleting text
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {
	
	public boolean justCleared = false;
	
	/**
	 * Field initializers run after the superclass constructor and before init(), so the icon is
	 * already set when init uses it.
	 */
	public Drawable imgCloseButton = getResources().getDrawable(R.drawable.ximage);

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	void init() {
		//shows the clear button
		setCompoundDrawablesWithIntrinsicBounds(null, null, imgCloseButton, null);

        // There may be initial text in the field, so we may need to display the button
        clrButtonHandler();

        setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
        			final CustomAutoCompleteTextView et = CustomAutoCompleteTextView.this;
        			// A tap on an empty field opens the suggestion list instead of waiting for
        			// typed text.
        			if (et.getText().toString().equals(""))
					et.showDropDown();
        			// a tap on the clear button empties the text
        			else if(et.getCompoundDrawables()[2] != null)
				if (event.getAction() == MotionEvent.ACTION_UP)
					if (event.getX() > et.getWidth() - et.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) {
						// Index 2 of getCompoundDrawables is the right drawable. The hit area is
						// the icon's width inside the right padding: width 400, padding 10 and
						// icon 48 give x above 342.
						et.setText("");
						clrButtonHandler();
						// Set for other code to read; nothing in this class resets it.
						CustomAutoCompleteTextView.this.justCleared = true;
					}
        		// Returning false lets the normal touch handling, such as cursor placement, still
        		// run.
        		return false;
        	}
        });
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// typed or set text shows the clear button, emptied text hides it
		clrButtonHandler();
	}
	
	public void clrButtonHandler() {
        // The icon is shown only for non-empty text. init sets it first, and this call removes it
        // again when the field starts empty.
        if(this != null && !this.getText().toString().equals("") && this.getText().toString().length() != 0)
        	this.setCompoundDrawablesWithIntrinsicBounds(null, null, imgCloseButton, null);
        else 
        	this.setCompoundDrawables(null, null, null, null);
    }

}
