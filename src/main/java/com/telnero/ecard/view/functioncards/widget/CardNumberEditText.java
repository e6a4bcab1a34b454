/*
 * Edit field that groups a card number into blocks of four as it is typed. beforeTextChanged
 * records the old length and space count. onTextChanged decides whether to reformat and whether
 * the text grew. afterTextChanged rebuilds the spaced text and moves the caret, so these fields
 * carry state between the three callbacks of one edit.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import com.telnero.ecard.framework.view.editext.ClearEditText;

/**
 * 银行卡输入框
 */
public class CardNumberEditText extends ClearEditText {
	private int lastLength = 0;
	private boolean autoFormat = true;
	private int currentLength = 0;
	private int spaceCount = 0;
	private int newSpaceCount = 0;
	private boolean inserting = false;
	private OnCardNumberChangedListener textChangedListener;

	public CardNumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(this);
	}

	/**
	 * Hook for subclasses to alter the spaced text before it is set; here it returns it unchanged.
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
            // Spaces go after the 4th, 8th and 12th digits only; e.g. "12345678" becomes "1234
            // 5678 ", and the trailing space is cut below, leaving one space. Digits after the
            // 12th stay in one block.
            for (int i = 0; i < string.length(); i++) {
                if (i < 12 && (i + 1) % 4 == 0) {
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
			// When inserting, the character just before the old caret position in the new text is
			// checked; if it is a space, the caret steps past it.
			String charAt = new String("");
			if (inserting && (p) > 0 && p <= content.length())
				charAt = content.substring(p - 1, p);
			content = formatText(content);
			// setText runs the watcher callbacks again; the nested pass sees text that is already
			// formatted, and once the lengths match, onTextChanged clears autoFormat and the
			// nesting ends.
			setText(content);
			// E.g. "1234" plus "5" gives p = 5 and "1234 5"; one new space shifts p to 6, the end.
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
		// Formatting is skipped when the length is unchanged or at most 3, since the first space
		// comes only after four digits.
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
		// The listener gets the raw text on every change, including the nested change from
		// setText, before spaces are adjusted.
		if (textChangedListener != null)
			textChangedListener.onCardNumberChanged(s.toString());
	}

	public interface OnCardNumberChangedListener {
		void onCardNumberChanged(String number);
	}
	public void setOnTextChangedListener(OnCardNumberChangedListener listener) {
		this.textChangedListener = listener;
	}

}
