package com.telnero.ecard.view.myself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import server.StubServer;

/** Profile: Settings > Account security changes the password (old password, SMS code) and the phone (SMS codes to both numbers);
 * its WeChat binding asks for the WeChat app. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileJobsTest {
    private static String mobile = "13800138031";
    private static String password = Accounts.PASSWORD;

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static AppDriver openChangePassword() {
        return Accounts.enter(mobile, password).click("home_myself").click("myself_settings").click("account_security").click("modify_password");
    }

    @Test
    public void a_changePasswordAfterSmsCode() {
        AppDriver phone = openChangePassword();
        phone.type("et_password", password).click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("creGetVerifCode_input") != null);
        phone.type("crePhoneVerif_input", code(phone, mobile)).click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("et_forget_password") != null);
        phone.type("et_forget_password", "secret2").click("title_right_layout_1").waitSeconds(2.5);
        assertEquals("a new password needs a digit and a capital letter",
                "The password must have 6 to 18 characters and must not be a simple run", AppDriver.toast());
        phone.type("et_forget_password", "Secret22").click("title_right_layout_1");
        Accounts.until(phone, 10, () -> "The password has been reset".equals(AppDriver.toast()));
        assertEquals("The password has been reset", AppDriver.toast());
        password = "Secret22";
    }

    @Test
    public void b_oldPasswordIsRefusedAfterTheChange() {
        AppDriver phone = openChangePassword();
        phone.type("et_password", "secret1").click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("message") != null);
        assertNull(phone.find("creGetVerifCode_input"));
        assertEquals("Wrong password, 4 attempts left", ((TextView) phone.find("message")).getText().toString());
    }

    @Test
    public void c_changePhoneAfterSmsCodes() {
        String next = "13800138039";
        AppDriver phone = Accounts.enter(mobile, password).click("home_myself").click("myself_settings").click("account_security").click("account_phone_relayout");
        assertEquals("Bound phone: " + mobile, ((TextView) phone.find("et_user_phone")).getText().toString());
        phone.type("crePhoneVerif_input", code(phone, mobile)).click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("et_user_phone") instanceof android.widget.EditText);
        phone.type("et_user_phone", next).type("crePhoneVerif_input", code(phone, next));
        phone.click("title_right_layout_1");
        Accounts.until(phone, 10, () -> "Mobile number changed".equals(AppDriver.toast()));
        assertEquals("Mobile number changed", AppDriver.toast());
        assertEquals("com.telnero.ecard.view.myself.activity.PersonalInforActivity", phone.top().getClass().getName());
        mobile = next;
        // binding WeChat on the same screen needs the WeChat app, which this phone lacks
        phone.click("weixin_status");
        assertEquals("WeChat is not installed on this phone", AppDriver.toast());
    }

    /** The user asks a code for the new number, then leaves by the title bar's back arrow while the resend countdown runs: the app keeps going. */
    @Test
    public void d_backDuringTheNewNumberCountdownLeavesThePhonePage() {
        AppDriver phone = Accounts.enter(mobile, password).click("home_myself").click("myself_settings").click("account_security").click("account_phone_relayout");
        phone.type("crePhoneVerif_input", code(phone, mobile)).click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("et_user_phone") instanceof android.widget.EditText);
        phone.type("et_user_phone", Accounts.newMobile()).click("creGetVerifCode_input").click("title_left_layout").waitSeconds(2);
        assertEquals("com.telnero.ecard.view.myself.activity.PersonalInforActivity", phone.top().getClass().getName());
    }

    /** A wrong old password, then the user leaves the screen and comes back: the attempt used stays used. */
    @Test
    public void e_wrongOldPasswordsCountAcrossVisits() {
        AppDriver phone = openChangePassword();
        phone.type("et_password", "wrong11").click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("message") != null);
        assertEquals("Wrong password, 4 attempts left", ((TextView) phone.find("message")).getText().toString());
        phone.back().click("title_left_layout").click("modify_password");
        phone.type("et_password", "wrong11").click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("message") != null);
        assertEquals("Wrong password, 3 attempts left", ((TextView) phone.find("message")).getText().toString());
    }

    /** The user asks a code on the change-password page, then leaves it by Back while the resend countdown runs: the app keeps going. */
    @Test
    public void f_backDuringThePasswordCodeCountdownLeavesThePage() {
        AppDriver phone = openChangePassword();
        phone.type("et_password", password).click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("creGetVerifCode_input") != null);
        phone.click("creGetVerifCode_input").back().waitSeconds(2);
        assertEquals("com.telnero.ecard.view.myself.activity.PersonalInforActivity", phone.top().getClass().getName());
    }

    /** A user who picked +852 on registering changes the password: the code goes to +852, and is checked under +852. */
    @Test
    public void g_codeIsCheckedUnderTheCountryCodeItWasSentTo() {
        RuntimeEnvironment.getApplication().getSharedPreferences("language_code", 0).edit().putString("countrycode", "+852").commit();
        String hk = "6" + Accounts.newMobile().substring(4); // eight digits, as numbers under +852 have
        AppDriver phone = Accounts.register(hk).click("home_myself").click("myself_settings").click("account_security").click("modify_password");
        phone.type("et_password", Accounts.PASSWORD).click("title_right_layout_1");
        Accounts.until(phone, 10, () -> phone.find("creGetVerifCode_input") != null);
        String sms = code(phone, hk);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream(); // the server's log: each request with its parameters
        System.setOut(new PrintStream(log, true));
        try {
            phone.type("crePhoneVerif_input", sms).click("title_right_layout_1");
            Accounts.until(phone, 10, () -> phone.find("et_forget_password") != null);
        } finally {
            System.setOut(out);
        }
        String check = log.toString().lines().filter(l -> l.contains("/verification/sms") && l.contains("code=" + sms)).findFirst().orElse("no check request");
        assertEquals("mcode=852", check.replaceAll(".*(mcode=\\d*).*", "$1"));
    }

    /** Taps "get code" and waits for the new SMS code the server sends to mobile. */
    private static String code(AppDriver phone, String mobile) {
        String before = String.valueOf(StubServer.lastSmsCode(mobile));
        phone.click("creGetVerifCode_input");
        Accounts.until(phone, 10, () -> !before.equals(String.valueOf(StubServer.lastSmsCode(mobile))));
        return StubServer.lastSmsCode(mobile);
    }
}
