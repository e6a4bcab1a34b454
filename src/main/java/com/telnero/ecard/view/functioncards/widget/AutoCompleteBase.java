package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Base of the suggesting text fields: an AutoCompleteTextView whose text-watcher steps
 * subclasses extend (the view's own onTextChanged is the watcher's, made public).
 */
public class AutoCompleteBase extends AutoCompleteTextView {

    public AutoCompleteBase(Context context) {
        super(context);
    }

    public AutoCompleteBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }

    public void afterTextChanged(Editable s) {
    }
}
