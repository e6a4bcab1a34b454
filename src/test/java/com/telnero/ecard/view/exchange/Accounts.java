package com.telnero.ecard.view.exchange;

import com.telnero.ecard.start.AppDriver;

import server.StubServer;

/** Registers an account through the app's register screens and leaves the phone on the main tabs. */
public final class Accounts {
    private Accounts() {
    }

    public static AppDriver register(String mobile, String name) {
        AppDriver phone = new AppDriver().launch();
        phone.click("new_user").type("et_user_name_input", mobile).click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(mobile)).click("register_next").waitSeconds(1);
        phone.type("et_password", "secret1").click("register_button").waitSeconds(2);
        return phone.type("register_name", name).click("register_button").waitSeconds(3);
    }
}
