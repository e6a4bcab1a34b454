package com.telnero.ecard.view.functioncards;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.myself.activity.UnlockGesturePasswordActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.myself.widget.LockPatternView;
import com.telnero.ecard.view.myself.widget.LockPatternView.PatternCell;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card-bag lock: the Me tab's card-bag entry opens the bag; with the gesture lock on for the card bag, it asks for
 * the gesture first, refuses a wrong one and opens the bag with the right one.
 */
@RunWith(RobolectricTestRunner.class)
public class CardBagLockTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theLockSettingsBubbleIsOutlined() {
        android.app.Activity screen = org.robolectric.Robolectric.setupActivity(com.telnero.ecard.view.settings.activity.LockScreenSettingActivity.class);
        com.telnero.ecard.view.functioncards.widget.bubbleView.BubbleRelativeLayout bubble = screen.findViewById(R.id.br_symbol_instruction);
        View content = screen.findViewById(android.R.id.content);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(content.getWidth(), content.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        content.draw(new android.graphics.Canvas(drawn));
        // the bubble's left edge, halfway down its text, drawn by the screen as it draws its views
        int alpha = android.graphics.Color.alpha(drawn.getPixel(bubble.getLeft() + bubble.paddingLeft, bubble.getTop() + bubble.getHeight() / 2));
        org.junit.Assert.assertTrue(alpha > 0);
    }

    @Test
    public void openingTheBagAsksForTheGestureRefusesAWrongOneAndTakesTheRightOne() {
        AppDriver phone = Accounts.register("13800138601", "Lock");
        phone.click("home_myself").click("myself_card_bag");
        assertEquals(FunctionCardsActivity.class, phone.top().getClass());
        phone.back();
        assertEquals(Accounts.MAIN, phone.top().getClass().getName());
        // what the gesture setting screen stores: the pattern, and the lock for the card bag (button 3)
        LockPatternUtils lock = LockPatternUtils.getInstance(phone.top());
        LockPatternUtils.savePattern(Arrays.asList(PatternCell.of(0, 0), PatternCell.of(0, 1), PatternCell.of(0, 2), PatternCell.of(1, 2)));
        lock.setButtonStatus(3);
        lock.setTypeThreeNeedLock(true);

        phone.click("myself_card_bag");
        Accounts.until(phone, 20, () -> phone.top() instanceof UnlockGesturePasswordActivity);
        assertEquals(UnlockGesturePasswordActivity.class, phone.top().getClass());

        LockPatternView pattern = phone.top().findViewById(R.id.gesturepwd_unlock_lockview);
        pattern.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pattern.layout(0, 0, 300, 300);
        AppDriver.touch(pattern, MotionEvent.ACTION_DOWN, 50, 50);
        AppDriver.touch(pattern, MotionEvent.ACTION_MOVE, 50, 250);
        AppDriver.touch(pattern, MotionEvent.ACTION_MOVE, 250, 250);
        AppDriver.touch(pattern, MotionEvent.ACTION_UP, 250, 250);
        phone.waitSeconds(0.3);
        assertEquals("\u5bc6\u7801\u9519\u8bef\uff0c\u8fd8\u53ef\u4ee5\u518d\u8f93\u51654\u6b21", // "wrong password, 4 tries left"
                ((TextView) phone.top().findViewById(R.id.gesturepwd_unlock_text)).getText().toString());
        assertEquals(phone.top().getString(R.string.gesture_unlock_wrong), AppDriver.toast());
        assertEquals(UnlockGesturePasswordActivity.class, phone.top().getClass());

        phone.waitSeconds(1.2); // the wrong pattern is cleared after a second
        AppDriver.touch(pattern, MotionEvent.ACTION_DOWN, 50, 50);
        AppDriver.touch(pattern, MotionEvent.ACTION_MOVE, 250, 50);
        AppDriver.touch(pattern, MotionEvent.ACTION_MOVE, 250, 150);
        AppDriver.touch(pattern, MotionEvent.ACTION_UP, 250, 150);
        Accounts.until(phone, 20, () -> phone.top() instanceof FunctionCardsActivity);
        assertEquals(FunctionCardsActivity.class, phone.top().getClass());
        phone.back();
        assertEquals(Accounts.MAIN, phone.top().getClass().getName()); // the bag asks no second time
    }
}
