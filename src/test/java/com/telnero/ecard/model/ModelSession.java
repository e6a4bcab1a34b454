package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.start.AppDriver;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StubServer;

/** Starts the stand-in server as Start does, and registers a new user through the app's screens. */
public final class ModelSession {
    public static final String MAIN = "com.telnero.ecard.view.home.MainTabActivity";
    private static int next = (int) (System.nanoTime() % 1000000);

    private ModelSession() {
    }

    /** Once per JVM: the app keeps the first server's address in static fields (ServerConfig). */
    public static void startServer() throws Exception {
        if (System.getProperty("ecard.server") == null) {
            System.setProperty("ecard.server", "http://127.0.0.1:" + StubServer.start(0, null).port());
        }
    }

    public static synchronized String newMobile() {
        return String.format("139%08d", next++);
    }

    /** Registers mobile with password secret1 and name Tester from the login screen. */
    public static AppDriver register(String mobile) {
        // the app's statics (database helpers) outlive a test: log the last test's user out as
        // TelneroDialogActivity.logoutLocally does
        ContentValues out = new ContentValues();
        out.put("Login_status", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(LoginDataReader.LOGIN_URI, out, null, null);
        TokenServiceManager.clearToken();
        freshCardCache();
        // a new phone: no AccessToken header left on the app's shared static clients
        ApiClient.sharedClient.removeAllHeaders();
        ApiClient.syncClient.removeAllHeaders();
        ApiClient.secondHttpClient.removeAllHeaders();
        AppDriver phone = new AppDriver().launch();
        phone.click("new_user").type("et_user_name_input", mobile).click("creGetVerifCode_input");
        until(phone, 10, () -> StubServer.lastSmsCode(mobile) != null);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(mobile)).click("register_next");
        until(phone, 20, () -> phone.find("et_password") != null);
        phone.type("et_password", "secret1").click("register_button");
        until(phone, 20, () -> phone.find("register_name") != null);
        phone.type("register_name", "Tester").click("register_button");
        until(phone, 20, () -> !phone.top().getClass().getName().endsWith("OraRegLoginActivity"));
        return phone.waitSeconds(2);
    }

    /** As register, and checks that the main tabs show. */
    public static AppDriver registerToMain(String mobile) {
        AppDriver phone = register(mobile);
        assertEquals(MAIN, phone.top().getClass().getName());
        return phone;
    }

    /** What the stand-in server holds: a GET of path?query with the app's current token, as parsed JSON. */
    public static JSONObject serverGet(String path, String query) throws Exception {
        return http("GET", path + (query == null ? "" : "?" + query), TokenServiceManager.getAccessToken(), null);
    }

    /** A call of another phone (not this app): method path with token and a form body. */
    public static JSONObject http(String method, String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("ecard.server") + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("AccessToken", token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers another user from another phone; returns that user's access token. */
    public static String otherUser(String mobile) throws Exception {
        return otherAccount(mobile).getString("accesstoken");
    }

    /** As otherUser; returns the whole login reply (accesstoken, clientid). */
    public static JSONObject otherAccount(String mobile) throws Exception {
        http("POST", "/verification/sms", null, "mobile=" + mobile);
        http("POST", "/verification/sms", null, "mobile=" + mobile + "&code=" + StubServer.lastSmsCode(mobile));
        return http("POST", "/account", null, "mobile=" + mobile + "&passwd=secret1").getJSONObject("body");
    }

    /** Lets the app's threads and the main looper run until done() holds or seconds pass. */
    public static void until(AppDriver phone, double seconds, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < seconds * 5 && !done.getAsBoolean(); i++) phone.waitSeconds(0.2);
    }

    /** A new process's card cache: the singleton outlives a Robolectric test, so it is dropped here. */
    public static void freshCardCache() {
        try {
            java.lang.reflect.Field f = ContactCardsCache.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
