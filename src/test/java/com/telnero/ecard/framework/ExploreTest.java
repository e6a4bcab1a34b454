package com.telnero.ecard.framework;

import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @BeforeClass
    public static void server() throws Exception {
        System.setProperty("ecard.server", "http://127.0.0.1:" + StubServer.start(0, null).port());
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        AppDriver phone = new AppDriver().launch();
        String m = "13900000001";
        phone.click("new_user").type("et_user_name_input", m).click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(m)).click("register_next").waitSeconds(1);
        phone.type("et_password", "secret1").click("register_button").waitSeconds(2);
        phone.type("register_name", "Tester").click("register_button").waitSeconds(5);
        System.out.println("EXPLORE " + phone.describe());
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("EXPLORE collected=" + StubServer.collectedActions());
        System.out.println("EXPLORE token=" + app.getSharedPreferences("token", 0).getAll());
        System.out.println("EXPLORE push on=" + PushManager.getInstance().isPushTurnedOn(app));
        String id = StubServer.pushMessage(m, 257, "{\"vcardid\":\"777\"}");
        System.out.println("EXPLORE deliver=" + PushManager.deliver(app, ("{\"messagetype\":257,\"id\":\"" + id + "\"}").getBytes()));
        phone.waitSeconds(3);
        StubServer.setRelease("9.9", "http://127.0.0.1:1/x.apk", "New things", 0);
        app.startService(new Intent(app, CoreService.class).putExtra("key_event", "ora_new_version"));
        phone.waitSeconds(3);
        System.out.println("EXPLORE update " + phone.describe());
    }
}
