package com.telnero.ecard.view.myself.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The gesture view of the app lock: a drag over the dots gives the pattern, a jumped-over dot included. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockPatternViewTest {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragGivesPatternAndDisabledInputGivesNone() {
        LockPatternView view = new LockPatternView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        final List<List<LockPatternView.PatternCell>> detected = new ArrayList<>();
        final boolean[] started = {false};
        view.setOnPatternListener(new LockPatternView.PatternListener() {
            @Override public void onPatternStart() { started[0] = true; }
            @Override public void onPatternCleared() { }
            @Override public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) { }
            @Override public void onPatternDetected(List<LockPatternView.PatternCell> pattern) { detected.add(pattern); }
        });

        // dot centres are at 50, 150, 250: (0,0) -> (0,2) jumps over (0,1); (0,2) -> (2,2) over (1,2)
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 250, 50);
        touch(view, MotionEvent.ACTION_MOVE, 250, 250);
        touch(view, MotionEvent.ACTION_UP, 250, 250);

        assertTrue(started[0]);
        assertEquals(1, detected.size());
        List<LockPatternView.PatternCell> p = detected.get(0);
        assertEquals(5, p.size());
        assertEquals(LockPatternView.PatternCell.of(0, 0), p.get(0));
        assertEquals(LockPatternView.PatternCell.of(0, 1), p.get(1));
        assertEquals(LockPatternView.PatternCell.of(0, 2), p.get(2));
        assertEquals(LockPatternView.PatternCell.of(1, 2), p.get(3));
        assertEquals(LockPatternView.PatternCell.of(2, 2), p.get(4));

        view.disableInput();
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1, detected.size());
        assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
    }
}
