package com.telnero.ecard.view.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/** The scan part's jobs, each from the program's start after a registration, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {
    private static int users;

    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("ecard.server", "http://127.0.0.1:" + StubServer.start(0, null).port());
    }

    /** Registers a new account through the app's screens and lands in the main tabs. */
    static AppDriver registered() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String mobile = "1390000" + String.format("%04d", ++users);
        AppDriver phone = new AppDriver().launch();
        phone.click("new_user").type("et_user_name_input", mobile).click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(mobile)).click("register_next").waitSeconds(1);
        phone.type("et_password", "secret1").click("register_button").waitSeconds(2);
        phone.type("register_name", "Tester").click("register_button").waitSeconds(3);
        assertEquals("com.telnero.ecard.view.home.MainTabActivity", phone.top().getClass().getName());
        return phone;
    }

    @Test
    public void photographACard() throws Exception {
        AppDriver phone = registered();
        phone.click("home_add").waitSeconds(1).click("tv_camera_card").waitSeconds(2);
        System.out.println(phone.describe());
    }

    @Test
    public void scanAQrCode() throws Exception {
        AppDriver phone = registered();
        phone.click("home_add").waitSeconds(1).click("tv_scanning_QRCode").waitSeconds(2);
        System.out.println(phone.describe());
    }
}
