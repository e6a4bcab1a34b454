package com.telnero.ecard.view.wallets.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can line itself up with another one of a list row once the row is laid out:
 * alignTo starts it at the other view's left edge, attachTo right after the other view's text.
 */
public class SimpleTextView extends TextView {

    public SimpleTextView(Context context) {
        super(context);
    }

    public SimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void alignTo(final TextView other) {
        post(new Runnable() {
            @Override
            public void run() {
                setTranslationX(other.getLeft() - getLeft());
            }
        });
    }

    public void attachTo(final TextView other) {
        post(new Runnable() {
            @Override
            public void run() {
                float textEnd = other.getLeft() + other.getPaddingLeft()
                        + other.getPaint().measureText(String.valueOf(other.getText()));
                setTranslationX(textEnd - getLeft() - getPaddingLeft());
            }
        });
    }
}
