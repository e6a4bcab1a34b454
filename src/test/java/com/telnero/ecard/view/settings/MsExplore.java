package com.telnero.ecard.view.settings;

import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MsExplore {
    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("ecard.server", "http://127.0.0.1:" + StubServer.start(0, null).port());
    }

    @Test
    public void explore() {
        AppDriver phone = new AppDriver().launch();
        String m = "13800138001";
        phone.click("new_user").type("et_user_name_input", m).click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(m)).click("register_next").waitSeconds(1);
        phone.type("et_password", "secret1").click("register_button").waitSeconds(2);
        phone.type("register_name", "Tester").click("register_button").waitSeconds(3);
        for (String s : System.getProperty("steps", "").split(";")) {
            if (s.isBlank()) continue;
            System.out.println("> " + s);
            try { phone.step(s); } catch (Throwable t) { System.out.println("STEP FAILED " + t); }
            System.out.println(phone.describe());
        }
    }
}
