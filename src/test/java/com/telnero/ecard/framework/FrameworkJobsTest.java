package com.telnero.ecard.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.igexin.sdk.PushManager;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.view.crossviewpager.CrossPagerAdapter;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.start.AppDriver;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import server.StubServer;

/**
 * The jobs of framework (start, sync, token, push, self-update, data collection) from the program's start,
 * against the stand-in server. The first method registers the account and the app keeps it signed in, so the
 * methods run in name order (the push that deletes my card comes last).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameworkJobsTest {
    private static final String MAIN = "com.telnero.ecard.view.home.MainTabActivity";
    private static final String MOBILE = "13900000011";
    private static final String DIALOG = "com.telnero.ecard.view.settings.activity.DownloadDialogActivity";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /**
     * Signs in as MOBILE from the start: registers through the app's screens on the first call in the class,
     * later logs in on LoginFragment when the app shows it (start.Accounts, which waits on conditions).
     */
    public static AppDriver signIn() {
        AppDriver phone = com.telnero.ecard.start.Accounts.enter(MOBILE);
        assertEquals(phone.describe(), MAIN, phone.top().getClass().getName());
        return phone;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String storedToken() {
        return app().getSharedPreferences("token", Context.MODE_PRIVATE).getString("accesstoken", null);
    }

    /** A GET to the stand-in server with the given access token; the answer's envelope. */
    static JSONObject get(String pathAndQuery, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ecard.server") + pathAndQuery).openConnection();
        if (token != null) c.setRequestProperty("accesstoken", token);
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static int status(JSONObject envelope) throws Exception {
        return envelope.getJSONObject("head").getInt("status");
    }

    static String myCardId() throws Exception {
        JSONObject body = get("/contact/vcard/sync?cardtype=true&lastsynctime=0", storedToken()).getJSONObject("body");
        return body.getInt("numfound") == 0 ? null : body.getJSONArray("vcards").getJSONObject(0).getString("vcardid");
    }

    static String onWorker(java.util.concurrent.Callable<String> job) throws Exception {
        AtomicReference<String> out = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                out.set(job.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join(20000);
        return out.get();
    }

    @Test
    public void a_startRegistersPushAndBootRestartsCoreService() {
        signIn();
        assertTrue(PushManager.getInstance().isPushTurnedOn(app()));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.telnero.ecard.action.BOOT_COMPLETED", started.getStringExtra("key_event"));
    }

    @Test
    public void b_syncUploadsMyNewCardToTheServer() throws Exception {
        signIn();
        String id = myCardId();
        assertNotNull(id);
        JSONObject card = get("/contact/vcard?vcardid=" + id + "&rows=1", storedToken());
        assertTrue(card.toString(), card.toString().contains("Tester"));
    }

    @Test
    public void b_syncAgainLeavesMyUnchangedCardAlone() throws Exception {
        AppDriver phone = signIn();
        String before = get("/contact/vcard/sync?cardtype=true&lastsynctime=0", storedToken()).toString();
        com.telnero.ecard.framework.datamanager.sync.SyncLauncher.startSync(app());
        phone.waitSeconds(3);
        assertEquals(before, get("/contact/vcard/sync?cardtype=true&lastsynctime=0", storedToken()).toString());
    }

    @Test
    public void c_tokenIsKeptWhileFreshAndRefreshedOnceHalfExpired() throws Exception {
        AppDriver phone = signIn();
        String first = storedToken();
        assertEquals(first, onWorker(TokenServiceManager::getAccessToken));
        app().getSharedPreferences("token", Context.MODE_PRIVATE).edit()
                .putLong("requestTime", System.currentTimeMillis() - 3601 * 1000L).commit();
        String second = onWorker(TokenServiceManager::getAccessToken);
        assertNotEquals(first, second);
        assertEquals(0, status(get("/account", second)));
    }

    static boolean serverHolds(String name) {
        try {
            return com.telnero.ecard.start.Accounts.serverGet("/contact/vcard", null).toString().contains(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void e0_aPendingSyncIsCancelledAtLogoutAndItsChangeGoesUpWithTheNextSync() throws Exception {
        AppDriver phone = signIn();
        long t0 = System.currentTimeMillis();
        SyncLauncher.startSync(app()); // a full round; wait until it ended and no other began for 2 s: nothing runs now
        long[] since = {t0};
        com.telnero.ecard.start.Accounts.until(phone, 30, () -> {
            boolean done = SyncUtils.getManualSyncStatus(app()) == 1 && SyncUtils.getManualSyncTime(app()) >= t0;
            if (!done) since[0] = System.currentTimeMillis();
            return done && System.currentTimeMillis() - since[0] > 2000;
        });
        com.telnero.ecard.model.card.CardInfo card = new com.telnero.ecard.model.card.CardInfo();
        card.setName("Erin Stop");
        card.setUuid(java.util.UUID.randomUUID().toString());
        new CardModel(app()).saveCard(card, true);
        SyncLauncher.startSyncDelayed(app(), "all", null, 3000);
        phone.waitSeconds(0.5);
        app().sendBroadcast(new Intent("com.telnero.account.logout")); // as the logout does: SyncReceiver stops the sync
        phone.waitSeconds(5);
        assertFalse(serverHolds("Erin Stop"));
        assertEquals(-1, SyncUtils.getManualSyncStatus(app())); // the round is marked failed

        SyncLauncher.startSync(app());
        com.telnero.ecard.start.Accounts.until(phone, 20, () -> serverHolds("Erin Stop"));
        assertTrue(serverHolds("Erin Stop"));
    }

    @Test
    public void g_pushOfADeletedCardRemovesItLocally() throws Exception {
        AppDriver phone = signIn();
        String id = myCardId();
        CardModel cards = new CardModel(app());
        assertNotNull(cards.findCardByServerId(id));
        String msg = StubServer.pushMessage(MOBILE, 120,
                "{\"vcardid\":\"" + id + "\",\"modifedtime\":\"2030-01-01 00:00:00\",\"operation\":\"delete\",\"cardtype\":\"true\"}");
        assertTrue(PushManager.deliver(app(), ("{\"messagetype\":120,\"id\":\"" + msg + "\"}").getBytes()));
        phone.waitSeconds(3);
        assertNull(cards.findCardByServerId(id));
    }

    /** Puts bytes on the stand-in server through its upload route; the URL it serves them at. */
    public static String upload(String name, byte[] data, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ecard.server") + "/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("accesstoken", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes());
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("body").getString("path");
        }
    }

    /** Plays the system's part for FileDownloader's service: a bind to it gets the service's own binder. */
    static void bindDownloadService() {
        Class<? extends android.app.Service> cls = com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService.class;
        android.app.Service service = org.robolectric.Robolectric.buildService(cls).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app(), cls), service.onBind(new Intent(app(), cls)));
    }

    /** Asks CoreService for the version check, as SettingsActivity and the start do. */
    static AppDriver checkVersion(AppDriver phone) {
        app().startService(new Intent(app(), CoreService.class).putExtra("key_event", "ora_new_version"));
        return phone.waitSeconds(3);
    }

    @Test
    public void f_versionCheckOffersTheReleaseAndStartsItsDownload() throws Exception {
        AppDriver phone = signIn();
        StubServer.setRelease("9.9", upload("ecard-9.9.apk", "apk".getBytes(), storedToken()), "New things", 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        try {
            checkVersion(phone);
            assertEquals(DIALOG, phone.top().getClass().getName());
            assertNotNull(phone.find("New things"));
            bindDownloadService();
            phone.click("btn_positive");
            phone.waitSeconds(2);
            android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            android.app.Notification n = shadowOf(nm).getNotification(1001561);
            assertNotNull(n);
            assertEquals(app().getString(com.telnero.ecard.R.string.download_apk_now_start), shadowOf(n).getContentText().toString());
            phone.waitSeconds(3);
            java.io.File[] got = android.os.Environment.getExternalStorageDirectory().listFiles((d, f) -> f.endsWith("ecard-9.9.apk"));
            assertEquals(1, got.length);
            assertEquals("apk", new String(java.nio.file.Files.readAllBytes(got[0].toPath())));
        } finally {
            StubServer.setRelease("0.1", "", "", 0); // withdrawn: later starts see no newer version
        }
    }

    @Test
    public void e_aDeclinedReleaseIsNotOfferedAgainWithinAWeek() throws Exception {
        AppDriver phone = signIn();
        StubServer.setRelease("9.8", System.getProperty("ecard.server") + "/files/x.apk", "Newer", 0);
        try {
            checkVersion(phone);
            phone.click("btn_negative");
            assertEquals(MAIN, checkVersion(phone).top().getClass().getName());
            StubServer.setRelease("9.9", System.getProperty("ecard.server") + "/files/x.apk", "Newest", 0);
            assertEquals(DIALOG, checkVersion(phone).top().getClass().getName());
        } finally {
            StubServer.setRelease("0.1", "", "", 0);
        }
    }

    @Test
    public void d_aSearchForAQuotedNameReachesTheCollector() {
        AppDriver phone = new AppDriver().launch();
        phone.waitSeconds(2); // the collector's config is fetched
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        int before = StubServer.collectedActions();
        DeviceInfo.reportCardAction("", "", "", "\"Acme\" Ltd", ""); // as the card search reports what the user typed
        for (int i = 0; i < 29; i++) DeviceInfo.reportLookCard("", "");
        phone.waitSeconds(3);
        assertEquals(before + 30, StubServer.collectedActions());
    }

    @Test
    public void d_userActionsWaitForWifiThenReachTheCollector() {
        AppDriver phone = new AppDriver().launch(); // a fresh process: the collector client is built anew by the start's DeviceInfo.init
        int before = StubServer.collectedActions();
        for (int i = 0; i < 30; i++) DeviceInfo.reportLookCard("", "");
        phone.waitSeconds(2);
        assertEquals(before, StubServer.collectedActions());
        // the start fetched the collector's config over HTTPS and keeps it
        assertEquals("https://127.0.0.1", app().getSharedPreferences("instrumentationsdkcfg", Context.MODE_PRIVATE).getString("host", null));
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        phone.waitSeconds(3);
        assertEquals(before + 30, StubServer.collectedActions());
    }

    @Test
    public void h_aCrossPagerAdapterTakesAnUpdateBeforeItHasPages() {
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.FrameLayout pager = new android.widget.FrameLayout(screen);
        pager.setId(android.R.id.content);
        CrossPagerAdapter adapter = new CrossPagerAdapter(screen.getFragmentManager());
        adapter.startUpdate(pager);
        assertNull(adapter.instantiateItem(pager, "home"));
        adapter.finishUpdate(pager);
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void h_aQueryAddedToAUrlWithOneKeepsBothParameters() {
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        params.put("company", "Smith & Sons");
        assertEquals("http://127.0.0.1/card?id=7&company=Smith%20%26%20Sons",
                com.telnero.ecard.framework.util.DeviceUtil.appendQuery("http://127.0.0.1/card?id=7", params));
    }
}
