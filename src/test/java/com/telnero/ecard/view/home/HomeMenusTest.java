package com.telnero.ecard.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telnero.ecard.R;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.event.BusEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.login.country.CountryModel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The rest of the main-tab and login jobs, from the start: an account made and logged in under the country
 * code picked in OraCountryCodeActivity, the side menus, the add menu and its capacity limit, my card's QR,
 * then the checks that refuse a bad number or SMS code. Methods run in name order on one account.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMenusTest {
    private static final String MAIN = "MainTabActivity";
    private static final String HK = "51234567"; // eight digits: a Hong Kong number
    private static final String MOBILE = "13700137000";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static String screen(AppDriver phone) {
        return phone.top().getClass().getSimpleName();
    }

    /** Taps the country row of that name in the picker the login or register screen opens. */
    private static AppDriver pickCountry(AppDriver phone, String opener, String name) {
        ListView list = (ListView) phone.click(opener).waitSeconds(1).find("list");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((CountryModel) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                return phone.waitSeconds(1);
            }
        }
        throw new AssertionError("no country " + name);
    }

    private static AppDriver logout(AppDriver phone) {
        phone.click("home_myself").waitSeconds(1).click("myself_settings").click("out_finish")
                .click("btn_positive").waitSeconds(0.5);
        Accounts.until(phone, 20, () -> phone.find("login_bt") != null);
        return phone;
    }

    private static AppDriver pressBackKey(AppDriver phone) {
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return phone.waitSeconds(1);
    }

    private static AppDriver tapAdd(AppDriver phone, String button) {
        return phone.click("home_add").waitSeconds(1).click(button).waitSeconds(1);
    }

    /**
     * One method: the app keeps the picked code in preferences, which the test runner clears between methods
     * (the token refresh at the next start would then send +86 for a +852 account).
     */
    @Test
    public void a_accountOfThePickedCountryCode() {
        AppDriver phone = new AppDriver().launch();
        pickCountry(phone, "et_user_country", "Hong Kong");
        assertEquals("+852", ((TextView) phone.find("et_user_country")).getText().toString());
        phone.click("new_user").type("et_user_name_input", HK).click("creGetVerifCode_input").waitSeconds(1);
        assertEquals("+852", ((TextView) phone.find("creCountryCode_input")).getText().toString());
        Accounts.register(phone, HK, "Tester");
        assertEquals(MAIN, screen(phone));
        logout(phone);
        pickCountry(phone, "et_user_country", "Macau"); // the same eight digits in Macau: no account
        phone.type("et_user_phone", HK).type("et_login_password", "secret1").click("login_bt");
        String notRegistered = RuntimeEnvironment.getApplication().getString(R.string.not_register_account);
        AppDriver macau = phone;
        Accounts.until(phone, 20, () -> notRegistered.equals(AppDriver.toast()) && macau.find("creGetVerifCode_input") != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_register_account), AppDriver.toast());
        assertNotNull(phone.find("creGetVerifCode_input"));
        for (int i = 0; i < 3 && !MAIN.equals(screen(phone)); i++) {
            // now and then the first requests after this login still carry the last session's token, and the app
            // signs out again; the user logs in once more
            phone = new AppDriver().launch();
            pickCountry(phone, "et_user_country", "Hong Kong");
            phone.type("et_user_phone", HK).type("et_login_password", "secret1").click("login_bt");
            AppDriver hk = phone;
            Accounts.until(phone, 20, () -> MAIN.equals(screen(hk)));
        }
        assertEquals(MAIN, screen(phone));
        phone = logout(new AppDriver().launch());
        pickCountry(phone, "et_user_country", "China");
        phone.click("new_user").type("et_user_name_input", MOBILE).click("creGetVerifCode_input");
        Accounts.register(phone, MOBILE, "Tester");
        assertEquals(MAIN, screen(phone)); // the next methods use this +86 account
    }

    @Test
    public void b_sideMenusShowChatsOnTheLeftAndSearchOnTheRight() {
        AppDriver phone = new AppDriver().launch();
        phone.find("cardcase_list_title").findViewById(R.id.title_left_layout).performClick(); // posts BusEvent 2000
        phone.waitSeconds(1);
        assertTrue(phone.find("id_left_frame").isShown());
        assertNotNull(phone.find("Messages"));
        RxBus.getInstance().post(new BusEvent(1000L, "closeMenu")); // the chat list's back button
        phone.waitSeconds(1);
        assertNull(phone.find("id_left_frame"));
        RxBus.getInstance().post(new BusEvent(3000L, "RightMenu")); // the card case title's tap
        phone.waitSeconds(1);
        assertNotNull(phone.find("card_search_edit"));
        pressBackKey(phone); // the back key, through the screen's onKeyDown
        assertNull(phone.find("id_right_frame"));
        assertEquals(MAIN, screen(phone));
    }

    @Test
    public void c_addMenuButtonsOpenTheirScreens() {
        AppDriver phone = new AppDriver().launch();
        // the close button rises from the Add button, its plus turning into a cross: a point on the cross's diagonal is drawn
        View close = phone.click("home_add").waitSeconds(1).find("btn_close");
        Bitmap drawn = Bitmap.createBitmap(close.getWidth(), close.getHeight(), Bitmap.Config.ARGB_8888);
        close.draw(new android.graphics.Canvas(drawn));
        assertTrue(android.graphics.Color.alpha(drawn.getPixel(close.getWidth() * 6 / 10, close.getHeight() * 6 / 10)) > 0);
        phone.click("btn_close");
        String[][] opens = {{"tv_manual_input", "EditCardBasicInfoActivity"}, {"tv_import_contact", "ImportContactListActivity"},
                {"tv_camera_card", "AutomaticCaptureActivity"}, {"tv_scanning_QRCode", "QRScanActivity"},
                {"tv_import_gallery", "AlbumActivity"}, {"tv_mailling_cards", "OraSettingsH5Activity"}};
        for (String[] o : opens) {
            assertEquals(o[0], o[1], screen(tapAdd(phone, o[0])));
            while (!screen(phone.back()).equals(MAIN)) phone.waitSeconds(0.5);
        }
    }

    @Test
    public void d_fullCardCaseShowsTheLimitWithTheServiceCall() {
        StubServer.setVip(MOBILE, 0, 1); // room for one card
        AppDriver phone = new AppDriver().launch();
        CardInfo card = new CardInfo(); // one card in the case, saved as the card editor saves one
        card.setName("Zhang San");
        new CardModel(phone.top()).insertCard(card);
        // the capacity from the server's VIP answer at the start, and the card counted in the case
        Accounts.until(phone, 20, () -> new com.telnero.ecard.framework.util.PreferencesHelper(phone.top(), "help_status")
                .getInt("max_card_capacity", Integer.MAX_VALUE) <= com.telnero.ecard.model.cards.ContactCardsCache.getInstance().getCount());
        tapAdd(phone, "tv_camera_card");
        assertEquals(MAIN, screen(phone)); // no capture screen: the limit dialog instead, with the call for non-VIP
        assertNotNull(phone.find("Cancel"));
        assertEquals("Call", ((TextView) phone.find("btn_positive")).getText().toString());
        phone.find("btn_positive").performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
        StubServer.setVip(MOBILE, 0, 200);
    }

    @Test
    public void e_qrCodeNamesMyCard() throws Exception {
        AppDriver phone = new AppDriver().launch();
        phone.click("home_myself").waitSeconds(1).click("myself_qr_code").waitSeconds(1);
        assertEquals("QRCodeActivity", screen(phone));
        Bitmap qr = ((BitmapDrawable) ((ImageView) phone.find("home_qr_code")).getDrawable()).getBitmap();
        int w = qr.getWidth() + 40, h = qr.getHeight() + 40; // the app crops the quiet zone: give it one back
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xffffffff);
        for (int y = 0; y < qr.getHeight(); y++) qr.getPixels(px, (y + 20) * w + 20, w, 0, y, qr.getWidth(), 1);
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))))
                .getText();
        String serverId = new MyCardModel(phone.top()).getMyCard().getServerId();
        assertTrue(content, serverId.length() > 0 && content.contains("q=" + serverId) && content.contains("name=Tester"));
        phone.back();
    }

    @Test
    public void e_sharedCardLinkWhileTheTabsRunSavesThatCard() throws Exception {
        AppDriver phone = new AppDriver().launch();
        String shared = Accounts.server(HK, "/account", "").getJSONArray("users").getJSONObject(0).getString("vcardid");
        // the link's keys come to the running tabs as a new intent, as the wake-up link sends them
        phone.top().startActivity(new Intent(phone.top(), MainTabActivity.class).putExtra("vcardid", shared)
                .putExtra("action", "savecard").putExtra("type", "card"));
        Accounts.until(phone, 20, () -> savedCopyOf(shared));
        assertTrue(savedCopyOf(shared));
    }

    @Test
    public void e_theSharedLinkIsNotSentAgainWhenTheTabsResume() throws Exception {
        AppDriver phone = new AppDriver().launch();
        String shared = Accounts.server(HK, "/account", "").getJSONArray("users").getJSONObject(0).getString("vcardid");
        deleteCopyOf(shared); // the copy the case above saved
        phone.top().startActivity(new Intent(phone.top(), MainTabActivity.class).putExtra("vcardid", shared)
                .putExtra("action", "savecard").putExtra("type", "card"));
        Accounts.until(phone, 20, () -> savedCopyOf(shared));
        // the user deletes the saved copy, then opens a screen of the add menu and comes back to the tabs
        deleteCopyOf(shared);
        assertEquals("QRScanActivity", screen(tapAdd(phone, "tv_scanning_QRCode")));
        while (!screen(phone.back()).equals(MAIN)) phone.waitSeconds(0.5);
        Accounts.until(phone, 5, () -> savedCopyOf(shared));
        assertFalse(savedCopyOf(shared));
    }

    /** The tabs made again from their saved state, as on turning the phone, keep one Me page when it is opened. */
    @Test
    public void e_tabsTurnedKeepOneMePage() {
        AppDriver phone = new AppDriver().launch();
        phone.top().recreate();
        phone.waitSeconds(1).click("home_myself").waitSeconds(1);
        int pages = 0;
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) phone.top()).getSupportFragmentManager().getFragments()) {
            if ("Myself".equals(f.getTag())) pages++;
        }
        assertEquals(1, pages);
    }

    @Test
    public void e_shareDialogWithoutACardAsksForOne() {
        AppDriver phone = new AppDriver().launch();
        new com.telnero.ecard.view.home.view.ShareDialog(phone.top(), null).getContentView()
                .findViewById(R.id.iv_share_wechat_radar_exchange).performClick();
        assertEquals(phone.top().getString(R.string.add_new_card_message), AppDriver.toast());
    }

    private static boolean savedCopyOf(String card) {
        return copyOf(card) != null;
    }

    private static void deleteCopyOf(String card) throws Exception {
        Accounts.http("DELETE", "/contact/vcard?vcardid=" + copyOf(card), com.telnero.ecard.framework.api.TokenServiceManager.getAccessToken(), null);
    }

    /** The id of the copy of card kept in this account's card case, or null. */
    private static String copyOf(String card) {
        try {
            org.json.JSONArray cards = Accounts.serverGet("/contact/common/getvcards", null).getJSONObject("body").getJSONArray("vcards");
            for (int i = 0; i < cards.length(); i++) {
                if (card.equals(cards.getJSONObject(i).optString("copiedfrom"))) return cards.getJSONObject(i).getString("vcardid");
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void f_badNumberAndWrongSmsCodeAreRefused() {
        AppDriver phone = logout(new AppDriver().launch());
        phone.type("et_user_phone", HK).type("et_login_password", "secret1").click("login_bt"); // 8 digits: no +86 number
        Accounts.until(phone, 20, () -> "Please enter a valid mobile number".equals(AppDriver.toast()));
        assertEquals("Please enter a valid mobile number", AppDriver.toast());
        assertNotNull(phone.find("login_bt"));
        phone.click("new_user").type("et_user_name_input", "13900139000").click("creGetVerifCode_input");
        Accounts.until(phone, 20, () -> StubServer.lastSmsCode("13900139000") != null);
        String code = StubServer.lastSmsCode("13900139000");
        phone.type("crePhoneVerif_input", code.equals("000000") ? "111111" : "000000").click("register_next");
        String wrong = RuntimeEnvironment.getApplication().getString(R.string.verification_fill_error);
        Accounts.until(phone, 20, () -> wrong.equals(AppDriver.toast()));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.verification_fill_error), AppDriver.toast());
        assertNotNull(phone.find("register_next"));
    }
}
