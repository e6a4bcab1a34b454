package com.telnero.ecard.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.myself.Session;
import com.telnero.ecard.view.settings.activity.DownloadDialogActivity;
import com.telnero.ecard.view.settings.activity.OraFaqInfoDisplayActivity;
import com.telnero.ecard.view.settings.activity.TelneroDialogActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Settings: manual sync from the sync screen; feedback sent from a FAQ answer reaches the server; a newer release is offered;
 * a login on another phone shows the remote-login notice (GeTui push 286) and leads back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        Session.server();
    }

    @Test
    public void manualSyncShowsTheSyncTime() {
        AppDriver phone = Session.enter().click("home_myself").click("myself_settings").click("sync_list");
        TextView time = (TextView) phone.find("update_time");
        String before = time.getText().toString();
        // the phone is on mobile data here: the app asks before it syncs
        phone.click("relayout_manual").waitSeconds(2);
        assertEquals("Sync now", ((TextView) phone.find("btn_positive")).getText().toString());
        phone.click("btn_positive").waitSeconds(4);
        assertTrue(time.getText().toString(), time.getText().length() > 0 && !time.getText().toString().equals(before));
    }

    @Test
    public void feedbackFromAFaqAnswerReachesTheServer() {
        AppDriver phone = Session.enter();
        phone.top().startActivity(new Intent(phone.top(), OraFaqInfoDisplayActivity.class)
                .putExtra("ORAFAQTITLE", "How do I scan a card?").putExtra("ORAFAQINFO", "Tap the camera.")
                .putExtra("ORAFAQQUESTIONID", "1"));
        phone.waitSeconds(1).click("bt_tread");
        phone.type("feed_message", "The scanner misses the phone number");
        phone.click("title_right_layout_1").waitSeconds(2);
        assertEquals(OraFaqInfoDisplayActivity.class, phone.top().getClass());
        assertEquals("[The scanner misses the phone number]", StubServer.feedback().toString());
    }

    @Test
    public void newReleaseIsOfferedOnStart() {
        StubServer.setRelease("9.0", "http://127.0.0.1/files/1/ecard.apk", "Faster card scanning", 0);
        try {
            AppDriver phone = Session.enter().waitSeconds(2);
            assertEquals(DownloadDialogActivity.class, phone.top().getClass());
            assertEquals("Faster card scanning", ((TextView) phone.find("message")).getText().toString());
        } finally {
            StubServer.setRelease("0.1", "", "", 0);
        }
    }

    @Test
    public void loginOnAnotherPhoneAsksToLogInAgain() throws Exception {
        AppDriver phone = Session.enter();
        // another phone logs in to the same account
        HttpURLConnection other = (HttpURLConnection) new URL(System.getProperty("ecard.server") + "/oauth").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("type=basic&mcode=86&user=" + Session.MOBILE + "&passwd=" + Session.password).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, other.getResponseCode());
        assertTrue(PushManager.deliver(RuntimeEnvironment.getApplication(), "{\"messagetype\":286,\"devicetype\":\"ios\"}".getBytes(StandardCharsets.UTF_8)));
        phone.waitSeconds(3);
        assertEquals(TelneroDialogActivity.class, phone.top().getClass());
        String text = ((TextView) phone.find("message")).getText().toString();
        assertTrue(text, text.contains("logged in on another device") && text.contains("(ios)"));
        phone.click("btn_positive").waitSeconds(2);
        assertEquals("com.telnero.ecard.view.login.activity.OraRegLoginActivity", phone.top().getClass().getName());
        assertEquals("com.telnero.ecard.view.home.MainTabActivity", Session.enter().top().getClass().getName());
    }
}
