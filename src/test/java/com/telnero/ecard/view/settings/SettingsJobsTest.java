package com.telnero.ecard.view.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.telnero.ecard.R;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.settings.activity.DownloadDialogActivity;
import com.telnero.ecard.view.settings.activity.OraFaqActivity;
import com.telnero.ecard.view.settings.activity.OraSettingActivity;
import com.telnero.ecard.view.settings.activity.TelneroDialogActivity;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.view.myself.util.WebUrls;
import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.view.settings.receiver.AlarmReceiver;
import com.telnero.ecard.view.settings.utils.DotsTextView;
import com.telnero.ecard.view.settings.utils.OffsetReplacementSpan;

import com.telnero.ecard.framework.datamanager.sync.SyncUtils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Settings: manual sync from the sync screen; the FAQ list through Help; feedback reaches the server; a newer release is offered;
 * a login on another phone shows the remote-login notice (GeTui push 286) and leads back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private static final String MOBILE = "13800138031";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void manualSyncShowsTheSyncTime() {
        AppDriver phone = Accounts.enter(MOBILE).click("home_myself").click("myself_settings").click("sync_list");
        TextView time = (TextView) phone.find("update_time");
        // the phone is on mobile data here: the app asks before it syncs
        phone.click("relayout_manual").waitSeconds(2);
        assertEquals("Sync now", ((TextView) phone.find("btn_positive")).getText().toString());
        long tapped = System.currentTimeMillis() / 60000 * 60000;
        phone.click("btn_positive");
        Accounts.until(phone, 20, () -> SyncUtils.getManualSyncTime(phone.top()) >= tapped);
        long synced = SyncUtils.getManualSyncTime(phone.top());
        assertTrue(synced >= tapped);
        assertEquals(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(synced)), time.getText().toString());
    }

    @Test
    public void settingsKeepsTheFriendsToldOfTheCard() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        Accounts.http("POST", "/account/apistore/privacysettings", TokenServiceManager.getAccessToken(),
                "tellwho=" + java.net.URLEncoder.encode("{\"type\":\"some\",\"who\":[\"13800138032\"]}", "UTF-8"));
        phone.click("home_myself").click("myself_settings").waitSeconds(2);
        assertEquals("[\"13800138032\"]", phone.top().getSharedPreferences("MyFriendCheck", 0).getString("MyFriend_list", null));
    }

    @Test
    public void theFeedbackDotsJump() {
        DotsTextView dots = new DotsTextView(RuntimeEnvironment.getApplication());
        ((AnimatorSet) ReflectionHelpers.getField(dots, "animatorSet")).setCurrentPlayTime(1500); // a quarter period in: the first dot at its top
        float[] drawnAt = new float[1];
        ((Spanned) dots.getText()).getSpans(0, 1, OffsetReplacementSpan.class)[0].draw(new Canvas() {
            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                drawnAt[0] = y;
            }
        }, ".", 0, 1, 0, 0, 20, 30, dots.getPaint());
        assertTrue("drawn at " + drawnAt[0], drawnAt[0] < 20);
    }

    @Test
    public void theCacheQuestionStandsOnTheDialogsWhitePanel() {
        AppDriver phone = Accounts.enter(MOBILE).click("home_myself").click("myself_settings").click("relat_clean");
        assertEquals("Clear cache", ((TextView) phone.find("title")).getText().toString());
        // the dialog theme paints the panel white; the window around it is transparent
        assertEquals(Color.WHITE, ((android.graphics.drawable.ColorDrawable) phone.find("dialog_linearLayout").getBackground()).getColor());
        phone.click("btn_negative");
    }

    @Test
    public void faqListAndFeedbackFromSettings() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        // the FAQ list, as Settings > Help > Questions and answers opens it, lists the server's questions, and not its manuals
        StubServer.addFaq(1, "How do I scan a card?", "Tap the camera.");
        StubServer.addFaq(2, "Make your first card", "Open Me and tap your card.");
        phone.click("home_myself").click("myself_settings").click("novice_help").click("settings_faq");
        Accounts.until(phone, 10, () -> phone.find("How do I scan a card?") != null);
        assertEquals(OraFaqActivity.class, phone.top().getClass());
        ListView faqs = phone.top().findViewById(R.id.list_faqinfo);
        assertTrue(AppDriver.rowWith(faqs, "How do I scan a card?") != null && AppDriver.rowWith(faqs, "Make your first card") == null);
        // a tapped question's page, from the URL its web view was given, holds the answer
        String url = shadowOf((WebView) phone.click("How do I scan a card?").find("webView")).getLastLoadedUrl();
        assertTrue(url, new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("Tap the camera."));
        // the Getting started list lists the manuals only
        phone.click("title_left_layout").click("title_left_layout").click("newbie_in");
        Accounts.until(phone, 10, () -> phone.find("Make your first card") != null);
        ListView manuals = phone.top().findViewById(R.id.list_faqinfo);
        assertTrue(AppDriver.rowWith(manuals, "Make your first card") != null && AppDriver.rowWith(manuals, "How do I scan a card?") == null);
        // Settings > Feedback: the feedback reaches the server and Settings thanks for it
        phone.click("title_left_layout").click("title_left_layout").click("feedback");
        phone.type("feed_message", "The scanner misses the phone number").click("title_right_layout_1");
        Accounts.until(phone, 20, () -> phone.top() instanceof OraSettingActivity && AppDriver.toast() != null);
        assertEquals("Thank you for your feedback", AppDriver.toast());
        assertEquals("[The scanner misses the phone number]", StubServer.feedback().toString());
    }

    @Test
    public void newReleaseIsOfferedOnStart() {
        StubServer.setRelease("9.0", "http://127.0.0.1/files/1/ecard.apk", "Faster card scanning", 0);
        try {
            AppDriver phone = new AppDriver().launch(); // the offer comes with the start's check, or with the login's
            Accounts.until(phone, 5, () -> phone.top() instanceof DownloadDialogActivity);
            if (phone.find("login_bt") != null) {
                phone.type("et_user_phone", MOBILE).type("et_login_password", Accounts.PASSWORD).click("login_bt");
            }
            Accounts.until(phone, 20, () -> phone.top() instanceof DownloadDialogActivity);
            assertEquals(DownloadDialogActivity.class, phone.top().getClass());
            assertEquals("Faster card scanning", ((TextView) phone.find("message")).getText().toString());
        } finally {
            StubServer.setRelease("0.1", "", "", 0);
        }
    }

    @Test
    public void loginOnAnotherPhoneAsksToLogInAgain() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        // another phone logs in to the same account
        HttpURLConnection other = (HttpURLConnection) new URL(System.getProperty("ecard.server") + "/oauth").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("type=basic&mcode=86&user=" + MOBILE + "&passwd=" + Accounts.PASSWORD).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, other.getResponseCode());
        assertTrue(PushManager.deliver(RuntimeEnvironment.getApplication(), "{\"messagetype\":286,\"devicetype\":\"ios\"}".getBytes(StandardCharsets.UTF_8)));
        phone.waitSeconds(3);
        assertEquals(TelneroDialogActivity.class, phone.top().getClass());
        String text = ((TextView) phone.find("message")).getText().toString();
        assertTrue(text, text.contains("logged in on another device") && text.contains("(ios)"));
        phone.click("btn_positive").waitSeconds(2);
        assertEquals("com.telnero.ecard.view.login.activity.OraRegLoginActivity", phone.top().getClass().getName());
        assertEquals("com.telnero.ecard.view.home.MainTabActivity", Accounts.enter(MOBILE).top().getClass().getName());
    }

    @Test
    public void oneBackPressOnTheRemoteLoginNoticeLogsOutOnce() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        Accounts.http("POST", "/oauth", null, "type=basic&mcode=86&user=" + MOBILE + "&passwd=" + Accounts.PASSWORD);
        assertTrue(PushManager.deliver(RuntimeEnvironment.getApplication(), "{\"messagetype\":286,\"devicetype\":\"ios\"}".getBytes(StandardCharsets.UTF_8)));
        Accounts.until(phone, 10, () -> phone.top() instanceof TelneroDialogActivity);
        // the back key goes down and comes up once
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.telnero.account.logout".equals(i.getAction())).count());
    }

    @Test
    public void callerDisplayTurnedOffStaysOffWhenSettingsComesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        AppDriver phone = Accounts.enter(MOBILE);
        SettingsStore.setFullSearch(phone.top(), 1); // on, as a new install has it
        phone.click("home_myself").click("myself_settings").click("caller_display_switch");
        assertEquals(0, SettingsStore.getFullSearch(phone.top()));
        phone.click("about").back();
        assertEquals(OraSettingActivity.class, phone.top().getClass());
        assertEquals(0, SettingsStore.getFullSearch(phone.top()));
    }

    /** The alarm that CoreService set at login for AlarmReceiver, or null. */
    private static ShadowAlarmManager.ScheduledAlarm gpsAlarm() {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && AlarmReceiver.class.getName().equals(i.getComponent().getClassName())) return a;
        }
        return null;
    }

    @Test
    public void theTwoHourlyAlarmFindsALoginOnAnotherPhone() throws Exception {
        Accounts.enter(MOBILE);
        AppDriver phone = Accounts.login(MOBILE);
        ShadowAlarmManager.ScheduledAlarm alarm = gpsAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR * 2, alarm.interval);
        Accounts.http("POST", "/oauth", null, "type=basic&mcode=86&user=" + MOBILE + "&passwd=" + Accounts.PASSWORD);
        alarm.operation.send();
        Accounts.until(phone, 20, () -> phone.top() instanceof TelneroDialogActivity);
        assertEquals(TelneroDialogActivity.class, phone.top().getClass());
        String text = ((TextView) phone.find("message")).getText().toString();
        assertTrue(text, text.contains("logged in on another device"));
        phone.click("btn_positive");
        Accounts.until(phone, 10, () -> phone.find("login_bt") != null);
    }

    @Test
    public void logoutFromSettingsEndsTheSessionAndTheAlarm() throws Exception {
        Accounts.enter(MOBILE);
        AppDriver phone = Accounts.login(MOBILE).click("home_myself").click("myself_settings").click("out_finish");
        assertTrue(gpsAlarm() != null);
        String token = TokenServiceManager.getAccessToken();
        phone.click("btn_positive");
        Accounts.until(phone, 20, () -> phone.find("login_bt") != null);
        assertEquals("com.telnero.ecard.view.login.activity.OraRegLoginActivity", phone.top().getClass().getName());
        Accounts.until(phone, 10, () -> gpsAlarm() == null && errorcode(token) != 0);
        assertTrue(gpsAlarm() == null);
        assertEquals(100002, errorcode(token));
    }

    @Test
    public void aLogoutHeldBackByASlowNetworkStillEndsTheSessionWhenTheNextLoginGoesFirst() throws Exception {
        Accounts.enter(MOBILE);
        AppDriver phone = Accounts.login(MOBILE).click("home_myself").click("myself_settings").click("out_finish");
        String token = TokenServiceManager.getAccessToken();
        // a slow network: no request goes out until the next login has been tapped
        CountDownLatch online = new CountDownLatch(1);
        ExecutorService pool = ApiClient.httpClient.getThreadPool();
        ApiClient.httpClient.setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
            @Override
            protected void beforeExecute(Thread thread, Runnable request) {
                try {
                    online.await();
                } catch (InterruptedException e) {
                    thread.interrupt();
                }
            }
        });
        try {
            phone.click("btn_positive");
            Accounts.until(phone, 20, () -> phone.find("login_bt") != null);
            phone.type("et_user_phone", MOBILE).type("et_login_password", Accounts.PASSWORD).click("login_bt");
        } finally {
            online.countDown();
            ApiClient.httpClient.setThreadPool(pool);
        }
        Accounts.until(phone, 20, () -> errorcode(token) != 0 && phone.top().getClass().getSimpleName().equals("MainTabActivity"));
        assertEquals(100002, errorcode(token));
        assertEquals("MainTabActivity", phone.top().getClass().getSimpleName());
    }

    private static int errorcode(String token) {
        try {
            return Accounts.http("GET", "/account", token, null).getJSONObject("head").optJSONObject("error").getInt("errorcode");
        } catch (Exception none) {
            return 0;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the app's QR code is read off the screen
    public void helpAboutAndCallerPagesLoadFromTheServer() throws Exception {
        String server = System.getProperty("ecard.server");
        AppDriver phone = Accounts.enter(MOBILE).click("home_myself").click("myself_settings");
        // the first visit draws the caller switch as stored: off, with no overlay permission given
        assertEquals(0, SettingsStore.getFullSearch(phone.top()));
        assertEquals(0f, (float) ReflectionHelpers.getField(phone.find("caller_display_switch"), "position"), 0f);
        // a switch is drawn at a switch's size inside its row, clear of the row's edges: the switches of two rows do not touch
        View notices = phone.find("new_notice_switch");
        Bitmap drawn = Bitmap.createBitmap(notices.getWidth(), notices.getHeight(), Bitmap.Config.ARGB_8888);
        notices.draw(new Canvas(drawn));
        assertEquals(0, Color.alpha(drawn.getPixel(drawn.getWidth() / 2, 0)) + Color.alpha(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() - 1)));
        // the invoice rules and the VIP privileges are HTML pages of the server
        for (String page : new String[] {WebUrls.INVOICE_RULE_URL, ApiClient.VIP_DETAIL_URL}) {
            HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
            assertEquals(page, "200 text/html", c.getResponseCode() + " " + c.getContentType().replaceFirst(";.*", ""));
        }
        phone.click("novice_help").click("imora_infor");
        assertEquals(server + "/h5/imora/intro.html", shadowOf((WebView) phone.find("webView")).getLastLoadedUrl());
        phone.click("title_left_layout").click("title_left_layout").click("call_help_tv");
        assertEquals(server + "/h5/imora/caller.html", shadowOf((WebView) phone.find("caller_help_wv")).getLastLoadedUrl());
        phone.click("title_left_layout").click("about");
        String version = phone.top().getPackageManager().getPackageInfo(phone.top().getPackageName(), 0).versionName;
        assertEquals("Ecard " + version, ((TextView) phone.find("version_code")).getText().toString());
        phone.click("privacy_policy");
        assertEquals(server + "/h5/imora/agreement.html?type=privacy", shadowOf((WebView) phone.find("webView")).getLastLoadedUrl());
        phone.click("title_left_layout").click("about_qr");
        assertEquals(server + "/h5/imora/download.html", AppDriver.qrText(phone.find("about_qr_image")));
    }
}
