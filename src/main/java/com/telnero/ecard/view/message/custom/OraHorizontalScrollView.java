/*
 * A HorizontalScrollView that claims touch gestures from its parent and swallows
 * IllegalArgumentException thrown by the default interception.
 */
package com.telnero.ecard.view.message.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class OraHorizontalScrollView extends HorizontalScrollView {

    public OraHorizontalScrollView(Context context) {
        super(context);
    }

    public OraHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs on every intercept check, so ancestors such as a vertical scroller stop taking over
        // the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        boolean intercepted = false;
        try {
            intercepted = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally makes the method yield false whenever the superclass threw,
            // so the event then goes on to the children.
            return intercepted;
        }
    }
}
