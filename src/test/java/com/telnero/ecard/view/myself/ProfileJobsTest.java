package com.telnero.ecard.view.myself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** Profile: Settings > Account security changes the password (old password, SMS code) and the phone (SMS codes to both numbers). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        Session.server();
    }

    private static AppDriver openChangePassword() {
        return Session.enter().click("home_myself").click("myself_settings").click("account_security").click("modify_password");
    }

    @Test
    public void a_changePasswordAfterSmsCode() {
        AppDriver phone = openChangePassword();
        phone.type("et_password", Session.password).click("title_right_layout_1").waitSeconds(1);
        phone.click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(Session.MOBILE)).click("title_right_layout_1").waitSeconds(1);
        phone.type("et_forget_password", "secret2").click("title_right_layout_1").waitSeconds(2.5);
        assertEquals("a new password needs a digit and a capital letter",
                "The password must have 6 to 18 characters and must not be a simple run", AppDriver.toast());
        phone.type("et_forget_password", "Secret22").click("title_right_layout_1").waitSeconds(2);
        assertEquals("The password has been reset", AppDriver.toast());
        Session.password = "Secret22";
    }

    @Test
    public void b_oldPasswordIsRefusedAfterTheChange() {
        AppDriver phone = openChangePassword();
        phone.type("et_password", "secret1").click("title_right_layout_1").waitSeconds(1);
        assertNull(phone.find("creGetVerifCode_input"));
        assertEquals("Wrong password, 4 attempts left", ((TextView) phone.find("message")).getText().toString());
    }

    @Test
    public void c_changePhoneAfterSmsCodes() {
        String next = "13800138039";
        AppDriver phone = Session.enter().click("home_myself").click("myself_settings").click("account_security").click("account_phone_relayout");
        assertEquals("Bound phone: " + Session.MOBILE, ((TextView) phone.find("et_user_phone")).getText().toString());
        phone.click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(Session.MOBILE)).click("title_right_layout_1").waitSeconds(1.5);
        phone.type("et_user_phone", next).click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(next));
        phone.click("title_right_layout_1").waitSeconds(2);
        assertEquals("Modify phone ok", AppDriver.toast());
        assertEquals("com.telnero.ecard.view.myself.activity.PersonalInforActivity", phone.top().getClass().getName());
        Session.MOBILE = next;
    }
}
