/*
 * Detects the soft keyboard on each global layout pass by how much of the root view the visible
 * display frame leaves uncovered, and reports changes to a KeyboardChangedListener. When
 * needAdjustWindow is set and the context is an Activity, it also drops the window's fullscreen
 * flag while the keyboard is up and restores it when the keyboard hides. The layout listener is
 * added by the setters and onAttachedToWindow and removed on detach. The clear icon is kept
 * visible only while there is text.
 */
package com.telnero.ecard.framework.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.telnero.ecard.framework.view.editext.ClearEditText;

public class OraEditText extends ClearEditText {

    public interface KeyboardChangedListener {
        void onKeyboardChanged(boolean isKeyboardShown);
    }

    private Context context;
    /**
     * Last reported state; the layout listener notifies only when a pass disagrees with it.
     */
    private boolean keyboardShown = false;
    private KeyboardChangedListener keyboardListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean needAdjustWindow = false;

    public OraEditText(Context context) {
        super(context);
        init(context);
    }

    public OraEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OraEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect windowVisibleDisplayFrame = new Rect();
                getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                int screenHeight = getRootView().getHeight();
                // E.g. root height 1800 with a 1000px visible frame hides 800px, more than 1800 /
                // 6 = 300, so the keyboard counts as shown.
                boolean isKeyboardShown = screenHeight - (windowVisibleDisplayFrame.bottom - windowVisibleDisplayFrame.top) > screenHeight / 6;

                Activity activity = null;
                if (OraEditText.this.context instanceof Activity) {
                    activity = (Activity) OraEditText.this.context;
                    if (needAdjustWindow) {
                        if (isKeyboardShown) {
                            // keyboardShown still holds the previous state here, so the flags
                            // change only on the pass where the keyboard first appears, and only
                            // if the window is fullscreen.
                            if (!keyboardShown && isFullScreen(activity)) {
                                // 键盘弹出时取消全屏
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                            }
                        } else {
                            // Restores fullscreen only on the pass where the keyboard goes away,
                            // and only if the window is not already fullscreen.
                            if (keyboardShown && !isFullScreen(activity)) {
                                // 键盘收起时恢复全屏
                                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }
                        }
                    }
                }
                // Updated after the flag handling because those checks need the previous state.
                if (keyboardShown != isKeyboardShown) {
                    keyboardShown = isKeyboardShown;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardChanged(keyboardShown);
                    }
                }
            }
        };
        // needAdjustWindow still holds its false initializer during construction, so registration
        // in practice comes from the setters and onAttachedToWindow.
        if (needAdjustWindow) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public static boolean isFullScreen(Activity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        return (attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        // After the base handling, visibility is set from whether there is text.
        setClearIconVisible(getText().length() > 0);
    }

    public void setNeedAdjustWindow(boolean needAdjust) {
        needAdjustWindow = needAdjust;
        if (needAdjust) {
            registerLayoutListener();
        } else if (keyboardListener == null) {
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    private void registerLayoutListener() {
        ViewTreeObserver observer = getViewTreeObserver();
        // Removing first means repeated calls never leave duplicate registrations.
        observer.removeGlobalOnLayoutListener(layoutListener);
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    public void setOnKeyboardChangedListener(KeyboardChangedListener listener) {
        keyboardListener = listener;
        // Registers even when the listener is null.
        registerLayoutListener();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the layout listener, so it is added back whenever either feature is
        // active.
        if (needAdjustWindow || keyboardListener != null) {
            registerLayoutListener();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        setClearIconVisible(getText().length() > 0);
    }
}
