package com.telnero.ecard.framework.view.editext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.telnero.ecard.R;

/**
 * An EditText with a clear icon at its end: the icon shows while the field has focus and text, and
 * a tap on it empties the field. The icon is the end drawable set in the layout, or a default.
 * Subclasses that watch their own text register themselves with addTextChangedListener and call
 * the super methods.
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {
    private Drawable clearDrawable;
    private boolean focused;
    private boolean clearIconEnabled = true;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.edit_text_clear_icon);
        }
        int size = clearDrawable.getIntrinsicWidth() > 0 ? clearDrawable.getIntrinsicWidth()
                : (int) (20 * getResources().getDisplayMetrics().density);
        clearDrawable.setBounds(0, 0, size, clearDrawable.getIntrinsicHeight() > 0 ? clearDrawable.getIntrinsicHeight() : size);
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
    }

    /**
     * A release over the icon's area clears the text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int iconStart = getWidth() - getTotalPaddingRight();
            if (event.getX() > iconStart && event.getX() < getWidth() - getPaddingRight()) {
                setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        focused = hasFocus;
        setClearIconVisible(hasFocus && getText().length() > 0);
    }

    /** With false, the clear icon never shows (e.g. on multi-line fields). */
    public void setEnableClearIcon(boolean enable) {
        clearIconEnabled = enable;
        setClearIconVisible(enable && focused && getText().length() > 0);
    }

    public void setClearIconVisible(boolean visible) {
        if (clearDrawable == null) {
            return;
        }
        visible = visible && clearIconEnabled;
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
    }

    /**
     * Also called by TextView itself on every change, so the icon follows the text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        if (focused) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
