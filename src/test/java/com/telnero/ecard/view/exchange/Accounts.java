package com.telnero.ecard.view.exchange;

import android.content.ContentValues;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.start.AppDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Registers an account through the app's register screens; reads what the stand-in server holds for an account. */
public final class Accounts {
    public static final String PASSWORD = "secret1";

    private Accounts() {
    }

    /**
     * Starts the stand-in server once per test JVM: the app reads its address into static fields when its
     * classes first load, and Robolectric keeps them across test classes, so a second server would not be seen.
     */
    public static void startServer() throws Exception {
        if (System.getProperty("ecard.server") == null) {
            System.setProperty("ecard.server", "http://127.0.0.1:" + StubServer.start(0, null).port());
        }
    }

    /**
     * Logs the last account out on this phone as the app's logout does locally (its login row marked out,
     * token and card cache cleared): the app keeps the login across test methods in one JVM.
     */
    private static void signOut() {
        ContentValues values = new ContentValues();
        values.put("Login_status", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(LoginDataReader.LOGIN_URI, values, "Login_status=?", new String[] {"0"});
        TokenServiceManager.clearToken();
        ContactCardsCache.getInstance().reset();
    }

    /** Logs in on the login screen and leaves the phone on the main tabs. */
    public static AppDriver login(String mobile) {
        signOut();
        AppDriver phone = new AppDriver().launch();
        return phone.type("et_user_phone", mobile).type("et_login_password", PASSWORD).click("login_bt").waitSeconds(3);
    }

    /** Registers through the app's screens and leaves the phone on the main tabs. */
    public static AppDriver register(String mobile, String name) {
        signOut();
        AppDriver phone = new AppDriver().launch();
        phone.click("new_user").type("et_user_name_input", mobile).click("creGetVerifCode_input").waitSeconds(1);
        phone.type("crePhoneVerif_input", StubServer.lastSmsCode(mobile)).click("register_next").waitSeconds(1);
        phone.type("et_password", PASSWORD).click("register_button").waitSeconds(2);
        return phone.type("register_name", name).click("register_button").waitSeconds(3);
    }

    /** The body of GET path?query on the server as this account (a fresh login; use after the phone's part). */
    public static JsonObject server(String mobile, String path, String query) throws Exception {
        String token = call("/oauth", "user=" + mobile + "&passwd=" + PASSWORD, null, "POST").get("accesstoken").getAsString();
        return call(path, query, token, "GET");
    }

    private static JsonObject call(String path, String query, String token, String method) throws Exception {
        String base = System.getProperty("ecard.server");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path + (method.equals("GET") ? "?" + query : "")).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("accesstoken", token);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("body");
        }
    }
}
