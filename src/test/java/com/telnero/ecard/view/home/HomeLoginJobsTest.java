package com.telnero.ecard.view.home;

import com.telnero.ecard.R;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.login.register.LoginFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import server.StubServer;

import java.time.Duration;

/**
 * The jobs of view/home and view/login, each from the program's start as a user runs it. The server keeps its
 * accounts for the whole class and the app keeps its saved login from one method to the next (as a phone does
 * between starts), so the methods run in name order and each starts from where the last one left the app.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeLoginJobsTest {
    private static final String LOGIN = "com.telnero.ecard.view.login.activity.OraRegLoginActivity";
    private static final String MAIN = "com.telnero.ecard.view.home.MainTabActivity";
    private static final String MOBILE = "13800138000";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static String screen(AppDriver phone) {
        return phone.top().getClass().getName();
    }

    /** Log out from the main tabs: myself tab, settings, log out, confirm. */
    private static AppDriver logout(AppDriver phone) {
        phone.click("home_myself").waitSeconds(1).click("myself_settings").click("out_finish")
                .click("btn_positive").waitSeconds(0.5);
        Accounts.until(phone, 20, () -> LOGIN.equals(screen(phone)));
        return phone;
    }

    private static AppDriver login(AppDriver phone, String password) {
        ShadowToast.reset(); // the toast to wait for is the login's own
        phone.type("et_user_phone", MOBILE).type("et_login_password", password).click("login_bt");
        Accounts.until(phone, 20, () -> MAIN.equals(screen(phone)) || AppDriver.toast() != null); // the server's answer
        return phone.waitSeconds(1);
    }

    @Test
    public void a_launchWithoutLoginOpensLoginAndWechatIsMissing() {
        AppDriver phone = new AppDriver().launch();
        assertEquals(LOGIN, screen(phone));
        phone.click("weixin_image");
        assertEquals("WeChat is not installed on this phone", AppDriver.toast());
    }

    @Test
    public void b_registerLandsInMainTabs() {
        AppDriver phone = new AppDriver().launch();
        phone.click("new_user").type("et_user_name_input", MOBILE).click("creGetVerifCode_input");
        Accounts.register(phone, MOBILE, "Tester");
        assertEquals(MAIN, screen(phone));
        assertNull(phone.back().top()); // one Back leaves the app: no register screen stays under the tabs
    }

    @Test
    public void c_nextStartOpensMainTabsWithMyselfQrAndAdd() {
        AppDriver phone = new AppDriver().launch();
        assertEquals(MAIN, screen(phone));
        phone.click("home_myself").waitSeconds(1);
        assertNotNull(phone.find("myself_settings"));
        phone.click("myself_qr_code").waitSeconds(1);
        assertEquals("com.telnero.ecard.view.home.QRCodeActivity", screen(phone));
        phone.back().click("home_add").waitSeconds(1);
        assertNotNull(phone.find("tv_camera_card"));
    }

    @Test
    public void d_logoutReturnsToLoginAndTheNextStartGoesThere() {
        AppDriver phone = logout(new AppDriver().launch());
        assertEquals(LOGIN, screen(phone));
        assertEquals(LOGIN, screen(new AppDriver().launch()));
    }

    @Test
    public void e_aRefusedAccountLoadLeavesTheLoginButtonToTryAgain() {
        AppDriver phone = new AppDriver().launch();
        LoginFragment login = null;
        for (Fragment f : ((FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginFragment) login = (LoginFragment) f;
        }
        ShadowToast.reset();
        phone.find("login_bt").setEnabled(false); // as the login request sets it; its token then expires
        ReflectionHelpers.setField(login, "accessToken", "expired");
        login.loadUserMessage();
        String refused = RuntimeEnvironment.getApplication().getString(R.string.login_error);
        Accounts.until(phone, 20, () -> refused.equals(AppDriver.toast()));
        assertEquals(refused, AppDriver.toast());
        assertTrue(phone.find("login_bt").isEnabled());
    }

    @Test
    public void e_leavingTheLoginBeforeTheServerAnswersKeepsTheAppRunning() {
        AppDriver phone = new AppDriver().launch().type("et_user_phone", "13900139000").type("et_login_password", "secret1");
        phone.find("login_bt").performClick(); // the account check goes out; the user leaves before it answers
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel(); // Back on the loading dialog
        phone.click("forget_password").waitSeconds(2);
        assertNotNull(phone.find("forget_next"));
    }

    @Test
    public void e_wrongPasswordShowsTheError() {
        AppDriver phone = login(new AppDriver().launch(), "wrong99");
        assertEquals(LOGIN, screen(phone));
        assertEquals("Wrong mobile number or password", AppDriver.toast());
    }

    @Test
    public void f_loginWithPasswordOpensMainTabs() {
        AppDriver phone = login(new AppDriver().launch(), "secret1");
        assertEquals(MAIN, screen(phone));
        assertNull(phone.back().top()); // one Back leaves the app: no login screen stays under the tabs
        logout(new AppDriver().launch());
    }

    @Test
    public void g_forgotPasswordSetsANewOneToLogInWith() {
        AppDriver phone = new AppDriver().launch();
        String before = StubServer.lastSmsCode(MOBILE);
        phone.click("forget_password").type("et_user_phone", MOBILE).click("creGetVerifCode_input");
        Accounts.until(phone, 20, () -> StubServer.lastSmsCode(MOBILE) != null && !StubServer.lastSmsCode(MOBILE).equals(before));
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(MOBILE)).click("forget_next");
        Accounts.until(phone, 20, () -> phone.find("et_forget_password") != null);
        phone.type("et_forget_password", "secret2").click("forget_password");
        Accounts.until(phone, 20, () -> MAIN.equals(screen(phone)));
        assertEquals(MAIN, screen(phone));
        logout(phone);
        assertEquals(MAIN, screen(login(new AppDriver().launch(), "secret2")));
    }

    @Test
    public void h_backOnTheLaunchScreenOpensNothingAfterwards() {
        ActivityController<OraMainActivity> launch = Robolectric.buildActivity(OraMainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the location prompt
        launch.get().onBackPressed();
        launch.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
