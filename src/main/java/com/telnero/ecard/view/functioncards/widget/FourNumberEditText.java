/*
 * Edit field that splits typed digits into groups of four, with a space after the 4th, 8th, 12th
 * and 16th digit. The three TextWatcher callbacks share the fields. beforeTextChanged records the
 * length and space count, and onTextChanged decides whether to reformat and whether the text grew.
 * afterTextChanged rebuilds the text, places the caret and then tells the listener the resulting
 * text.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.telnero.ecard.framework.view.editext.ClearEditText;

public class FourNumberEditText extends ClearEditText implements TextWatcher {
	private int lastLength = 0;
	private boolean autoFormat = true;
	private int currentLength = 0;
	private int spaceCount = 0;
	private int newSpaceCount = 0;
	private boolean inserting = false;
	private OnNumberChangedListener textChangedListener;

	private static final String tag = FourNumberEditText.class.getSimpleName();
	
	public FourNumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(this);
	}

	/**
	 * Hook for subclasses to change the spaced text before it is set; here it returns it
	 * unchanged.
	 */
	protected String formatText(String text) {
		return text;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (autoFormat) {
			int p = getSelectionEnd();
			String str = s.toString();
            String string = str.replaceAll(" ", "");
            StringBuffer temp = new StringBuffer(string);
            newSpaceCount = 0;
            int offset = 1;
            // E.g. 20 digits give "1234 5678 9012 3456 7890"; with exactly 16 digits the space
            // after the 16th is trimmed below, leaving three.
            for (int i = 0; i < string.length(); i++) {
                if (i < 16 && (i + 1) % 4 == 0) {
                    temp.insert(i + offset, " ");
                    offset++;
                    newSpaceCount++;
                }
            }
            String content = temp.toString();
			if (content.endsWith(" ")) {
				content = content.substring(0, content.length() - 1);
				newSpaceCount--;
			}
			// Set only when inserting and the caret lies within the new text; a space just before
			// the caret means the caret must step past it.
			String charAt = new String("");
			if (inserting && (p) > 0 && p <= content.length())
				charAt = content.substring(p - 1, p);
			content = formatText(content);
			// setText re-enters these callbacks; a pass with unchanged length keeps autoFormat
			// false, which stops further reformatting.
			setText(content);
			// The caret moves right by the number of spaces added; e.g. "1234" plus "5" moves p
			// from 5 to 6.
			if (newSpaceCount > spaceCount) {
				p = p + (newSpaceCount - spaceCount);
			} else if (" ".equals(charAt)) {
				p = p + 1;
			}
			// A caret past the end or one short of it goes to the end; a negative one goes to 0.
			if (p > content.length() || p + 1 == content.length()) {
				p = content.length();
			} else if (p < 0) {
				p = 0;
			}
			setSelection(p);
			autoFormat = false;
			inserting = false;
		}
		super.afterTextChanged(s);
		// Notified with the displayed text after formatting; because setText re-enters, one
		// keystroke can notify more than once.
		if (textChangedListener != null)
			textChangedListener.onNumberChanged(getText().toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		lastLength = s.length();
		spaceCount = 0;
		for (int i  = 0 ; i < s.toString().length(); i++){
		    char charAt = s.charAt(i);
		    if (charAt == ' ')
		        spaceCount++;
        }
		super.beforeTextChanged(s, start, count, after);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		currentLength = s.length();
		// Formatting runs only when the length changed and is above 3, since no space is due
		// before four digits.
		if (currentLength == lastLength || currentLength <= 3) {
			autoFormat = false;
		} else
			autoFormat = true;
		if (currentLength > lastLength) {
			inserting = true;
		} else {
			inserting = false;
		}
		super.onTextChanged(s, start, before, count);
	}

	public interface OnNumberChangedListener {
		void onNumberChanged(String number);
	}
	public void setOnTextChangedListener(OnNumberChangedListener listener) {
		this.textChangedListener = listener;
	}

}
