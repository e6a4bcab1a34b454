package com.telnero.ecard.view.wallets.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image of a wallet card that reports gestures on it to a GestureListener.
 */
public class ClickableImageView2 extends ImageView {

    /** Gesture callbacks of a card image; a listener overrides those it needs. */
    public interface GestureListener {
    }

    private GestureListener gestureListener;

    public ClickableImageView2(Context context) {
        super(context);
    }

    public ClickableImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGestureListener(GestureListener listener) {
        this.gestureListener = listener;
    }

    public GestureListener getOnGestureListener() {
        return gestureListener;
    }
}
