/*
 * A FrameLayout that reports every key event it dispatches, key-down and key-up alike, to an
 * optional handler before normal dispatch.
 */
package com.telnero.ecard.view.cards.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class ViewContainer extends FrameLayout {

	public KeyEventHandler keyEventHandler;

	public ViewContainer(Context context) {
		super(context);
	}

	public ViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (null != keyEventHandler) {
			// The handler only observes: its result is void, so the event still goes to super, and
			// children can still consume it.
			keyEventHandler.onKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	public void setKeyEventHandler(KeyEventHandler keyEventHandler) {
		this.keyEventHandler = keyEventHandler;
	}

	public interface KeyEventHandler {
		public void onKeyEvent(KeyEvent event);
	}
}
