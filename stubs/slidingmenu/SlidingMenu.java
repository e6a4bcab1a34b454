// Stand-in for jfeinstein10's SlidingMenu (package slidingmenu as the app imports it; not served):
// a layout put in place of the activity's content, with a menu behind it on the left and/or the
// right, laid out while hidden (as the library keeps them). Showing a menu slides the content
// aside; a horizontal drag does the same by hand.
package slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryFrame;
    private final FrameLayout contentFrame;
    private final List<View> ignoredViews = new ArrayList<>();
    private final int touchSlop;
    private final int marginSize;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float fadeDegree;
    private boolean fadeEnabled;
    private boolean slidingEnabled = true;
    private boolean rightSlidingEnabled = true;
    private OnOpenListener openListener;
    private OnOpenListener secondaryOpenListener;
    private OnClosedListener closedListener;
    /** -1 left menu shown, 0 content shown, 1 right menu shown. */
    private int position;
    private boolean dragging;
    private float downX;
    private float downY;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginSize = (int) (48 * context.getResources().getDisplayMetrics().density);
        menuFrame = new FrameLayout(context);
        secondaryFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        menuFrame.setVisibility(INVISIBLE);
        secondaryFrame.setVisibility(INVISIBLE);
        addView(menuFrame);
        addView(secondaryFrame);
        addView(contentFrame);
    }

    /** Takes the activity's content (SLIDING_CONTENT) or its whole window (SLIDING_WINDOW). */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        if (content != null) {
            parent.removeView(content);
            contentFrame.addView(content);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The menu of LEFT mode sits on the left, that of RIGHT mode on the right. */
    public void setMenu(int layoutRes) {
        FrameLayout frame = mode == RIGHT ? secondaryFrame : menuFrame;
        frame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, frame, true);
    }

    public void setSecondaryMenu(int layoutRes) {
        secondaryFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, secondaryFrame, true);
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /** Touches on a shown menu always go to the menu here. */
    public void setTouchModeBehind(int touchMode) {
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Whether the right-hand menu may be dragged open. */
    public void setRightSlidingEnabled(boolean enabled) {
        rightSlidingEnabled = enabled;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    /** A drag that starts on this view is left to the view (e.g. a ViewPager). */
    public void addIgnoredView(View view) {
        if (!ignoredViews.contains(view)) {
            ignoredViews.add(view);
        }
    }

    /** Shows the menu of the mode: the left one, or the right one in RIGHT mode. */
    public void showMenu() {
        moveTo(mode == RIGHT ? 1 : -1);
    }

    public void showSecondaryMenu() {
        moveTo(1);
    }

    public void showContent() {
        moveTo(0);
    }

    public boolean isMenuShowing() {
        return position == (mode == RIGHT ? 1 : -1);
    }

    public boolean isSecondaryMenuShowing() {
        return mode == LEFT_RIGHT && position == 1;
    }

    /** Whether the mode has a menu on that side; a drag to the right menu also needs it enabled. */
    private boolean sideAllowed(int side, boolean drag) {
        if (side < 0) {
            return mode != RIGHT;
        }
        return side == 0 || mode == RIGHT || (mode == LEFT_RIGHT && (rightSlidingEnabled || !drag));
    }

    private void moveTo(int side) {
        if (!sideAllowed(side, false)) {
            return;
        }
        int old = position;
        position = side;
        menuFrame.setVisibility(side < 0 ? VISIBLE : INVISIBLE);
        secondaryFrame.setVisibility(side > 0 ? VISIBLE : INVISIBLE);
        setOffset(-side * getWidth());
        if (old == side) {
            return;
        }
        if (side < 0 && openListener != null) {
            openListener.onOpen();
        } else if (side > 0 && secondaryOpenListener != null) {
            secondaryOpenListener.onOpen();
        } else if (side == 0 && closedListener != null) {
            closedListener.onClosed();
        }
    }

    private void setOffset(float offset) {
        contentFrame.setTranslationX(offset);
        if (fadeEnabled && getWidth() > 0) {
            float open = Math.abs(offset) / getWidth();
            menuFrame.setAlpha(1 - fadeDegree * (1 - open));
            secondaryFrame.setAlpha(1 - fadeDegree * (1 - open));
        }
    }

    private boolean onIgnoredView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View view : ignoredViews) {
            if (view.isShown() && view.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                boolean allowed = position != 0 || (touchModeAbove == TOUCHMODE_FULLSCREEN
                        || (touchModeAbove == TOUCHMODE_MARGIN
                        && (downX < marginSize || downX > getWidth() - marginSize)));
                if (!allowed || onIgnoredView(ev)) {
                    downX = Float.NaN;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!Float.isNaN(downX) && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        float offset = -position * getWidth() + ev.getX() - downX;
        if ((offset > 0 && !sideAllowed(-1, true)) || (offset < 0 && !sideAllowed(1, true))) {
            offset = 0;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                menuFrame.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
                secondaryFrame.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
                setOffset(offset);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                moveTo(Math.abs(offset) > getWidth() / 3f ? (offset > 0 ? -1 : 1) : 0);
                break;
            default:
                break;
        }
        return true;
    }
}
