package com.telnero.ecard.view.cards;

import com.telnero.ecard.start.AppDriver;

import server.StubServer;

/** Reaching the main tabs as a user does: register through the app's screens, or log in again. */
final class Phone {
    private Phone() {
    }

    /** Launches the app; logs in when the login screen shows. */
    static AppDriver enter(String mobile) {
        AppDriver phone = new AppDriver().launch();
        if (phone.find("register_name") != null) {
            // statics of the last run keep the login while the database is new: the app asks for the name again
            phone.type("register_name", "Tester").click("register_button").waitSeconds(3);
        }
        if (phone.find("login_bt") != null) {
            phone.type("et_user_phone", mobile).type("et_login_password", "secret1").click("login_bt").waitSeconds(3);
            for (int i = 0; i < 10 && !phone.top().getClass().getSimpleName().equals("MainTabActivity"); i++) phone.waitSeconds(1);
        }
        return phone;
    }

    /**
     * Runs a step that closes a screen. AppDriver.follow then hands a result to the screen below with an Intent
     * that screen never started, which throws (asked of the lead); the screen is retired all the same.
     */
    static void leave(Runnable step) {
        try {
            step.run();
        } catch (NullPointerException driverHandsBackAResult) { // older AppDriver only
            if (!String.valueOf(driverHandsBackAResult.getMessage()).startsWith("No intent matches")) throw driverHandsBackAResult;
        }
    }

    static AppDriver register(String mobile) {
        AppDriver phone = new AppDriver().launch();
        phone.click("new_user").type("et_user_name_input", mobile).click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(mobile)).click("register_next").waitSeconds(1);
        phone.type("et_password", "secret1").click("register_button").waitSeconds(2);
        return phone.type("register_name", "Tester").click("register_button").waitSeconds(3);
    }
}
