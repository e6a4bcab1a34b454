package com.telnero.ecard.view.cards;

import com.telnero.ecard.start.AppDriver;

import server.StubServer;

/** Registers a new account through the app's own screens and lands in the main tabs. */
final class Phone {
    private Phone() {
    }

    static AppDriver register(String mobile) {
        AppDriver phone = new AppDriver().launch();
        phone.click("new_user").type("et_user_name_input", mobile).click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(mobile)).click("register_next").waitSeconds(1);
        phone.type("et_password", "secret1").click("register_button").waitSeconds(2);
        return phone.type("register_name", "Tester").click("register_button").waitSeconds(3);
    }
}
