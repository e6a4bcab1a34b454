package com.telnero.ecard.start;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.cards.ContactCardsCache;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The job tests' accounts: registers or logs in through the app's own screens, and reads what the stand-in
 * server (AppDriver.server()) holds for an account.
 */
public final class Accounts {
    public static final String PASSWORD = "secret1";
    public static final String MAIN = "com.telnero.ecard.view.home.MainTabActivity";
    private static final Set<String> registered = new HashSet<>();
    private static int next = (int) (System.nanoTime() % 1000000);

    private Accounts() {
    }

    public static synchronized String newMobile() {
        return String.format("139%08d", next++);
    }

    public static AppDriver register(String mobile) {
        return register(mobile, "Tester");
    }

    /** A new phone: registers mobile with PASSWORD and the name from the login screen, and waits for the main tabs. */
    public static AppDriver register(String mobile, String name) {
        signOut();
        AppDriver phone = new AppDriver().launch();
        phone.click("new_user").type("et_user_name_input", mobile).click("creGetVerifCode_input");
        return register(phone, mobile, name);
    }

    /** On the register form with the code asked for mobile: types the SMS code, PASSWORD and name, up to the main tabs. */
    public static AppDriver register(AppDriver phone, String mobile, String name) {
        until(phone, 20, () -> StubServer.lastSmsCode(mobile) != null);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(mobile));
        tapUntil(phone, "register_next", () -> phone.find("et_password") != null);
        phone.type("et_password", PASSWORD);
        tapUntil(phone, "register_button", () -> phone.find("register_name") != null);
        phone.type("register_name", name);
        tapUntil(phone, "register_button", () -> !phone.top().getClass().getName().endsWith("OraRegLoginActivity"));
        registered.add(mobile);
        return phone.waitSeconds(2);
    }

    /** As register, and checks that the main tabs show. */
    public static AppDriver registerToMain(String mobile) {
        AppDriver phone = register(mobile);
        assertEquals(MAIN, phone.top().getClass().getName());
        return phone;
    }

    /** The last account logged out on this phone; logs in on the login screen and waits for the main tabs. */
    public static AppDriver login(String mobile) {
        signOut();
        return enter(mobile, PASSWORD);
    }

    public static AppDriver enter(String mobile) {
        return enter(mobile, PASSWORD);
    }

    /**
     * Launches the app as its user does again: registers mobile the first time in this test class, logs in
     * when the login screen shows, and otherwise finds the main tabs as the app kept them.
     */
    public static AppDriver enter(String mobile, String password) {
        if (registered.isEmpty()) return register(mobile);
        AppDriver phone = new AppDriver().launch();
        if (phone.find("register_name") != null) {
            // the login kept from the last launch, with a new database: the app asks for the name again
            phone.type("register_name", "Tester").click("register_button").waitSeconds(3);
        }
        if (phone.find("login_bt") != null) {
            phone.type("et_user_phone", mobile).type("et_login_password", password);
            tapUntil(phone, "login_bt", () -> MAIN.equals(phone.top().getClass().getName()));
        }
        return phone.waitSeconds(1);
    }

    /**
     * Taps id and waits until done() holds; taps again, as a user does, when the request behind it failed.
     */
    private static void tapUntil(AppDriver phone, String id, BooleanSupplier done) {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            phone.click(id);
            until(phone, 20, done);
        }
    }

    /** Lets the app's threads and the main looper run until done() holds or seconds pass. */
    public static void until(AppDriver phone, double seconds, BooleanSupplier done) {
        for (int i = 0; i < seconds * 5 && !done.getAsBoolean(); i++) phone.waitSeconds(0.2);
    }

    /** What the stand-in server holds: a GET of path?query with the app's current token, as parsed JSON. */
    public static JSONObject serverGet(String path, String query) throws Exception {
        return http("GET", path + (query == null ? "" : "?" + query), TokenServiceManager.getAccessToken(), null);
    }

    /** The access token of another phone of this account (a fresh login). */
    public static String otherPhone(String mobile) throws Exception {
        return http("POST", "/oauth", null, "user=" + mobile + "&passwd=" + PASSWORD).getJSONObject("body").getString("accesstoken");
    }

    /** The body of GET path?query as this account, from a fresh login of another client. */
    public static JSONObject server(String mobile, String path, String query) throws Exception {
        return http("GET", path + "?" + query, otherPhone(mobile), null).getJSONObject("body");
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
        return http("POST", "/account", null, "mobile=" + mobile + "&passwd=" + PASSWORD).getJSONObject("body");
    }

    /**
     * Logs the last account out on this phone as TelneroDialogActivity.logoutLocally does (login rows marked out,
     * token, card cache and the shared clients' AccessToken headers dropped): the app's statics outlive a test.
     */
    private static void signOut() {
        ContentValues out = new ContentValues();
        out.put("Login_status", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(LoginDataReader.LOGIN_URI, out, null, null);
        TokenServiceManager.clearToken();
        try {
            java.lang.reflect.Field f = ContactCardsCache.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ApiClient.sharedClient.removeAllHeaders();
        ApiClient.syncClient.removeAllHeaders();
        ApiClient.secondHttpClient.removeAllHeaders();
    }
}
