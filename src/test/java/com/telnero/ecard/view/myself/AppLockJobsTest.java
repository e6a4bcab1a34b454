package com.telnero.ecard.view.myself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.myself.activity.ForgotPasswordActivity;
import com.telnero.ecard.view.myself.activity.UnlockGesturePasswordActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.myself.util.SpUtils;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.StubServer;

/**
 * App lock: Settings > Account security > lock, "safe" mode, a gesture drawn twice; when the screen comes on
 * again five minutes later ScreenLockMonitor asks for the gesture; a wrong one is refused, the right one lets in; the lock
 * is turned off again. With a device bound, a new pattern for the card bag locks the bag and not the app.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppLockJobsTest {
    private static final String MOBILE = "13800138031";
    private static final int[][] L = {{0, 0}, {1, 0}, {2, 0}, {2, 1}};
    private static final int[][] Z = {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {2, 0}};

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** Draws the cells (row, column) on the screen's gesture view, as a finger would. */
    private static AppDriver draw(AppDriver phone, String viewId, int[][] cells) {
        View v = phone.find(viewId);
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        for (int i = 0; i < cells.length; i++) {
            float x = v.getPaddingLeft() + cells[i][1] * w + w / 2, y = v.getPaddingTop() + cells[i][0] * h + h / 2;
            AppDriver.touch(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == cells.length - 1) AppDriver.touch(v, MotionEvent.ACTION_UP, x, y);
        }
        return phone.waitSeconds(1.5);
    }

    /**
     * A phone with no lock kept from an earlier test (Robolectric wipes the files, the lock's cached prefs would stay):
     * Settings > Account security > lock, "safe" mode, the gesture L drawn twice, back to the main tabs; the user leaves and the screen
     * comes on again six minutes later.
     */
    private static AppDriver lockAndReturn() {
        LockPatternUtils.getInstance(RuntimeEnvironment.getApplication()).clear();
        AppDriver phone = Accounts.enter(MOBILE).click("home_myself").click("myself_settings").click("account_security")
                .click("setting_password_lock").click("ck_symbol_2");
        assertEquals("com.telnero.ecard.view.myself.activity.CreateGesturePasswordActivity", phone.top().getClass().getName());
        draw(phone, "gesturepwd_create_lockview", L);
        draw(phone, "gesturepwd_create_lockview", L);
        LockPatternUtils lock = LockPatternUtils.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(lock.isOpenGesture());
        assertEquals("Password set", AppDriver.toast());
        for (int i = 0; i < 5 && !Accounts.MAIN.equals(phone.top().getClass().getName()); i++) phone.back();
        lock.setCardbagTime(System.currentTimeMillis() - 6 * 60 * 1000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        phone.waitSeconds(1);
        assertEquals(UnlockGesturePasswordActivity.class, phone.top().getClass());
        return phone;
    }

    @Test
    public void a_gestureLockAsksOnReturnAndRefusesAWrongPattern() {
        AppDriver phone = lockAndReturn();

        draw(phone, "gesturepwd_unlock_lockview", Z);
        assertEquals(UnlockGesturePasswordActivity.class, phone.top().getClass());
        assertEquals("Wrong pattern, try again", AppDriver.toast());
        draw(phone, "gesturepwd_unlock_lockview", L);
        assertTrue(phone.top().getClass() != UnlockGesturePasswordActivity.class);
        // turning the lock off (the gesture asked first) says so
        phone.click("home_myself").click("myself_settings").click("account_security").click("setting_password_lock").click("ck_symbol_1");
        draw(phone, "gesturepwd_unlock_lockview", L);
        assertFalse(LockPatternUtils.getInstance(RuntimeEnvironment.getApplication()).isOpenGesture());
        assertEquals("No lock is set", AppDriver.toast());
    }

    /** Five wrong patterns open the forgot screen, which closes by itself after a minute; the SMS check lifts the lock. */
    @Test
    public void b_fiveWrongPatternsLeadToThePhoneCheckThatLiftsTheLock() {
        AppDriver phone = lockAndReturn();
        LockPatternUtils lock = LockPatternUtils.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 5; i++) draw(phone, "gesturepwd_unlock_lockview", Z);
        assertEquals(ForgotPasswordActivity.class, phone.top().getClass());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        phone.waitSeconds(0.5);
        assertEquals(UnlockGesturePasswordActivity.class, phone.top().getClass());

        for (int i = 0; i < 5; i++) draw(phone, "gesturepwd_unlock_lockview", Z);
        String used = String.valueOf(StubServer.lastSmsCode(MOBILE));
        phone.click("forget_password_layout").click("creGetVerifCode_input");
        Accounts.until(phone, 10, () -> !used.equals(String.valueOf(StubServer.lastSmsCode(MOBILE))));
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(MOBILE)).click("title_right_layout_1");
        Accounts.until(phone, 10, () -> !lock.isOpenGesture());
        assertFalse(lock.isOpenGesture());
        // the user leaves the offered password change: back on the main tabs, and no gesture is asked for again
        phone.back();
        assertEquals(phone.describe(), Accounts.MAIN, phone.top().getClass().getName());
    }

    /** With a device bound, "Lock the card bag" and a new pattern lock the card bag, not the app. */
    @Test
    public void c_aNewPatternForTheCardBagLocksTheBagAndNotTheApp() throws Exception {
        LockPatternUtils.getInstance(RuntimeEnvironment.getApplication()).clear();
        AppDriver phone = Accounts.enter(MOBILE);
        // a bound device, as its permissions page leaves it: the server keeps the binding, the phone its state
        Accounts.http("POST", "/account/orange/bing", TokenServiceManager.getAccessToken(), "orauuid=ORA0001&oraname=Ora-01");
        SpUtils.setIfmissingState(RuntimeEnvironment.getApplication(), 0);
        phone.click("home_myself").click("myself_settings").click("account_security").click("setting_password_lock").click("ck_symbol_3");
        draw(phone, "gesturepwd_create_lockview", L);
        draw(phone, "gesturepwd_create_lockview", L);
        // the user leaves by the home key and opens the app again: the main tabs, no pattern; the card bag asks for it
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        phone = Accounts.enter(MOBILE);
        assertEquals(Accounts.MAIN, phone.top().getClass().getName());
        phone.click("home_myself").click("myself_card_bag");
        assertEquals(UnlockGesturePasswordActivity.class, phone.top().getClass());
        LockPatternUtils.getInstance(RuntimeEnvironment.getApplication()).clear(); // the lock's cached prefs outlive this test
    }
}
