package com.telnero.ecard.view.myself;

import android.widget.TextView;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.start.AppDriver;

import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * One stand-in server and one account for the message/myself/settings job tests: the app keeps its login
 * between tests of one JVM, so every class uses the same server and account. enter() launches the app and
 * registers (first time) or logs in when the login screen shows.
 */
public final class Session {
    public static String MOBILE = "13800138031";
    public static String password = "secret1";
    private static boolean registered;
    private static String server;

    private Session() {
    }

    public static synchronized void server() throws Exception {
        if (server == null) server = "http://127.0.0.1:" + StubServer.start(0, null).port();
        System.setProperty("ecard.server", server);
    }

    public static AppDriver enter() {
        AppDriver phone = new AppDriver().launch();
        if (!registered) {
            registered = true;
            phone.click("new_user").type("et_user_name_input", MOBILE).click("creGetVerifCode_input").waitSeconds(1);
            phone.type("crePhoneVerif_input", StubServer.lastSmsCode(MOBILE)).click("register_next").waitSeconds(1);
            phone.type("et_password", password).click("register_button").waitSeconds(2);
            phone.type("register_name", "Tester").click("register_button").waitSeconds(3);
        } else if (phone.find("et_user_phone") != null) {
            phone.type("et_user_phone", MOBILE).type("et_login_password", password).click("login_bt").waitSeconds(3);
        }
        return phone;
    }
}
