package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;

import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.message.netservice.oracloud.bean.response.GetRelationMapResponeBean;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.cards.activity.CardSearchActivity;
import com.telnero.ecard.view.exchange.activity.QrCodeExchangeResultActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/**
 * Search, a contact card's detail and what is done with it. Alice registers on this phone first; Bob
 * registers next and scans Alice's card QR (the exchange flow), so that his card case holds her card.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardDetailJobsTest {
    static final String ALICE = "13800138201", BOB = "13800138202";
    static String aliceCard;

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** Bob's phone on the main tabs, his card case holding Alice's card. */
    static AppDriver bob() {
        if (aliceCard != null) return Accounts.login(BOB);
        aliceCard = new MyCardModel(Accounts.register(ALICE, "Alice Zhang").top()).getMyCard().getServerId();
        AppDriver phone = Accounts.register(BOB, "Bob");
        CardInfo mine = new MyCardModel(phone.top()).getMyCard();
        phone.top().startActivity(new Intent(phone.top(), QrCodeExchangeResultActivity.class).putExtra("q", aliceCard)
                .putExtra("qmodule", "card").putExtra("name", "Alice Zhang").putExtra("company", "").putExtra("latitude", 31.2)
                .putExtra("longitude", 121.4).putExtra("selfvcardid", mine.getServerId()).putExtra("card_bean", mine)
                .putExtra("fromMoule", "CSMainActivity"));
        phone.waitSeconds(3);
        AppDriver again = Accounts.login(BOB);
        Accounts.until(again, 20, () -> !ContactCardsCache.getInstance().searchCards("Alice").isEmpty());
        return again;
    }

    /** The main tabs' right menu (the search), opened as a swipe to the left opens it. */
    static AppDriver swipeToSearch(AppDriver phone) {
        slidingMenu(phone.top().getWindow().getDecorView()).showSecondaryMenu();
        return phone.waitSeconds(1);
    }

    private static slidingmenu.SlidingMenu slidingMenu(View v) {
        if (v instanceof slidingmenu.SlidingMenu) return (slidingmenu.SlidingMenu) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            slidingmenu.SlidingMenu m = slidingMenu(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    /** Types into the search box (main tabs' right menu or the search screen) and taps the first card found. */
    static AppDriver searchAndOpen(AppDriver phone, String text) {
        ((android.widget.EditText) phone.top().findViewById(R.id.card_search_edit)).setText(text);
        View list = phone.top().findViewById(R.id.result_list);
        Accounts.until(phone, 20, () -> list.isShown() && list.findViewById(R.id.cardcase_card_item) != null);
        android.app.Activity before = phone.top();
        CardsJobsTest.tap(phone, list, list.findViewById(R.id.cardcase_card_item));
        // a tap on a card that is not on top brings it to the top first
        if (phone.top() == before) CardsJobsTest.tap(phone, list, list.findViewById(R.id.cardcase_card_item));
        if (phone.find("button") != null) phone.click("button");
        return phone.waitSeconds(1);
    }

    @Test
    public void a_searchFindsAlicesCardAndOpensIt() {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
        assertEquals("Alice Zhang", ((TextView) phone.find("textview_name")).getText().toString());
        assertEquals(null, phone.find("button_fail_delete")); // a card that was read shows no failed-scan buttons
        bodyAbovePanel(phone);
        // a push up on the body scrolls it, the panel stays: the number row comes up above the panel and a finger's tap
        // there reaches it (its call dialog); a drag on the panel pulls the panel up over the body
        if (phone.find("rl_novice_guide_for_personal_page") != null) phone.click("rl_novice_guide_for_personal_page"); // the first visit's guide goes on a tap
        View number = phone.find("textview_value"), panel = (View) phone.find("content_rv").getParent();
        phone.swipe("textview_name", -200);
        assertTrue(phone.describe(), windowY(number) + number.getHeight() <= windowY(panel));
        CardsJobsTest.tap(phone, phone.top().getWindow().getDecorView(), number);
        assertTrue(phone.describe(), phone.find(phone.top().getString(R.string.call)) != null);
        phone.back().swipe("content_rv", -200);
        Accounts.until(phone, 5, () -> windowY(panel) < windowY(number));
        assertTrue(phone.describe(), windowY(panel) < windowY(number));
    }

    /** The card's body (the top menu, its name in view) lies above the personal-page panel, not under it. */
    static void bodyAbovePanel(AppDriver phone) {
        View body = phone.find("framelayout_bg"), name = phone.find("textview_name"), panel = (View) phone.find("content_rv").getParent();
        Accounts.until(phone, 5, () -> windowY(panel) >= windowY(body) + body.getHeight());
        assertTrue(phone.describe(), windowY(panel) >= windowY(body) + body.getHeight() && windowY(panel) >= windowY(name) + name.getHeight());
    }

    private static int windowY(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    /** Detail menu -> report: a reason and a word are sent once; a second report of the card is refused. */
    @Test
    public void b_reportAlicesCard() throws Exception {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        phone.click("title_right_layout_1").click("card_list_menu_report").waitSeconds(1);
        assertEquals("CardReportActivity", phone.top().getClass().getSimpleName());
        phone.click("recharge_rubbish_marketing").type("et_report_discribe", "ads").click("bt_report_comment");
        Accounts.until(phone, 20, () -> AppDriver.toast() != null);
        assertEquals(phone.top().getString(R.string.report_succeed), AppDriver.toast());
        phone.click("bt_report_comment");
        Accounts.until(phone, 20, () -> !phone.top().getString(R.string.report_succeed).equals(AppDriver.toast()));
        assertEquals(phone.top().getString(R.string.report_fail_for_exist), AppDriver.toast());
    }

    /** Detail -> remarks -> add a text remark: it is saved and synced to the server under Alice's card. */
    @Test
    public void c_textRemark() throws Exception {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        phone.click("linearlayout_comment").waitSeconds(1);
        assertEquals("CardCommentActivity2", phone.top().getClass().getSimpleName());
        phone.click("tv_comment").waitSeconds(1);
        assertEquals("AddTextRemarkActivity", phone.top().getClass().getSimpleName());
        phone.type("edittext", "Met at the fair");
        CardsJobsTest.tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        phone.waitSeconds(2);
        Accounts.until(phone, 20, () -> {
            try {
                return Accounts.server(BOB, "/contact/remark", "").toString().contains("Met at the fair");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("CardCommentActivity2", phone.top().getClass().getSimpleName());
        assertEquals("Met at the fair", ((TextView) phone.find("tv_comment_remark")).getText().toString());
        org.json.JSONObject held = Accounts.server(BOB, "/contact/remark", "").getJSONArray("list").getJSONObject(0);
        assertEquals(ContactCardsCache.getInstance().searchCards("Alice").get(0).getServerId(), held.getString("vcardid"));
        assertTrue(held.getString("remark").contains("Met at the fair"));
    }

    /** Detail -> a tap on the card's picture shows the card full screen. */
    @Test
    public void d_fullScreen() {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        clickable((ViewGroup) phone.find("view_pager")).performClick();
        phone.waitSeconds(2);
        assertEquals("CardFullScreenActivity", phone.top().getClass().getSimpleName());
    }

    /** Alice's detail -> the star: her card is starred on this phone and the star rests on the starred icon. */
    @Test
    public void e_starAlicesCard() {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        long alice = ContactCardsCache.getInstance().searchCards("Alice").get(0).getLocalId();
        phone.click("imageview_importent");
        Accounts.until(phone, 20, () -> new CardModel(phone.top()).getCard(alice).isShared());
        assertTrue(new CardModel(phone.top()).getCard(alice).isShared());
        // the star plays once and rests on the starred icon
        phone.waitSeconds(1);
        for (int i = 0; i < 8; i++) assertTrue("detail, sample " + i, starred(phone.waitSeconds(0.15).find("imageview_importent")));
    }

    /** The star view shows the starred icon (an animation's current frame where it is one). */
    private static boolean starred(View star) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) star).getDrawable();
        if (d instanceof android.graphics.drawable.AnimationDrawable) d = d.getCurrent();
        return d != null && shadowOf(d).getCreatedFromResId() == R.drawable.hp_icon_star_selected;
    }

    /** Detail menu -> delete, confirmed: the card leaves the card case and the server. */
    @Test
    public void z_deleteAlicesCard() throws Exception {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        String id = ContactCardsCache.getInstance().searchCards("Alice").get(0).getServerId();
        phone.click("title_right_layout_1").click("card_list_menu_delete_card");
        assertEquals(phone.top().getString(R.string.cardcase_delete_card_commit), ((TextView) phone.find("dialog_message")).getText().toString());
        phone.click("btn_positive");
        Accounts.until(phone, 20, () -> {
            try {
                return Accounts.server(BOB, "/contact/vcard", "vcardid=" + id).getInt("numfound") == 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(Accounts.MAIN, phone.top().getClass().getName());
        assertEquals(0, Accounts.server(BOB, "/contact/vcard", "vcardid=" + id).getInt("numfound"));
        assertTrue(ContactCardsCache.getInstance().searchCards("Alice").isEmpty());
    }

    /** My card's detail -> its changes: the history screen opens for my card. */
    @Test
    public void f_historyOfMyCard() {
        AppDriver phone = CardsJobsTest.openMyCard(Accounts.login(BOB));
        phone.click("linearlayout_dynamic").waitSeconds(2);
        assertEquals("HistoryCardActivity", phone.top().getClass().getSimpleName());
    }

    /** Alice's detail opened from the card case -> its search button opens the search screen, which finds her card again. */
    @Test
    public void g_searchScreenFromTheDetail() {
        AppDriver phone = bob();
        View list = phone.find("cardcase_list");
        java.util.List<View> items = new java.util.ArrayList<>();
        collect(list, R.id.cardcase_card_item, items);
        for (int i = items.size() - 1; i >= 0 && !"Alice Zhang".equals(name(phone)); i--) {
            CardsJobsTest.tap(phone, list, items.get(i));
            if (phone.top().getClass().getSimpleName().equals("MainTabActivity")) CardsJobsTest.tap(phone, list, items.get(i));
            if (phone.find("button") != null) phone.click("button");
            if (!"Alice Zhang".equals(name(phone)) && !phone.top().getClass().getSimpleName().equals("MainTabActivity")) phone.back();
        }
        assertEquals("Alice Zhang", name(phone));
        secondTitleButton(phone).performClick(); // search
        phone.waitSeconds(1);
        assertEquals("CardSearchActivity", phone.top().getClass().getSimpleName());
        phone = searchAndOpen(phone, "Zhang");
        assertEquals("Alice Zhang", name(phone));
    }

    /** The search screen made again from its saved state, as on turning the phone, shows one search, not two stacked. */
    @Test
    public void g_searchScreenTurned() {
        AppDriver phone = bob();
        phone.top().startActivity(new Intent(phone.top(), CardSearchActivity.class));
        phone.waitSeconds(1);
        phone.top().recreate();
        phone.waitSeconds(1);
        assertEquals("CardSearchActivity", phone.top().getClass().getSimpleName());
        assertEquals(1, ((ViewGroup) phone.find("linearlayout")).getChildCount());
    }

    /** My card's personal page -> add text: the text item is saved on the server under my card. */
    @Test
    public void h_personalPageText() throws Exception {
        AppDriver phone = CardsJobsTest.openMyCard(Accounts.login(BOB));
        String mine = new MyCardModel(phone.top()).getMyCard().getServerId();
        phone.click("pp_menu_text").waitSeconds(1);
        assertEquals("CardDetailTextActivity", phone.top().getClass().getSimpleName());
        phone.type("ps_text_etv", "Ten years in trade fairs");
        phone.click("extends_card_text_detail_save");
        Accounts.until(phone, 20, () -> {
            try {
                return Accounts.server(BOB, "/contact/common/getextenddetail", "vcardid=" + mine).toString().contains("Ten years");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(Accounts.server(BOB, "/contact/common/getextenddetail", "vcardid=" + mine).toString().contains("Ten years in trade fairs"));
    }

    /** My card's personal page -> add a text, back, discard; add another, back: the question to discard shows again. */
    @Test
    public void h_personalPageTextDiscardedTwice() {
        AppDriver phone = CardsJobsTest.openMyCard(Accounts.login(BOB));
        phone.click("card_detail_menu_background_button").waitSeconds(1); // the personal page over the whole screen
        for (String text : new String[] {"First draft", "Second draft"}) {
            phone.click("pp_menu_text").waitSeconds(1);
            phone.type("ps_text_etv", text);
            phone.click("extends_card_text_detail_save");
            Accounts.until(phone, 20, () -> phone.find(text) != null);
            phone.back();
            View question = phone.find("dialog_message");
            assertTrue(phone.describe(), question != null && phone.top().getString(R.string.card_info_save_cancel_text)
                    .equals(((TextView) question).getText().toString()));
            phone.click("btn_positive");
        }
    }

    /**
     * Alice's detail -> interaction records: a remark from the remarks screen (c_textRemark, type 2) is no interaction
     * record (types 1 and 3), so the screen says there are none.
     */
    @Test
    public void i_recordsLeaveOutRemarks() {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        phone.click("linearlayout_record").waitSeconds(2);
        assertEquals("InterRecordCardActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.find("no_more_records").isShown());
        assertEquals(null, phone.find("Met at the fair"));
    }

    /**
     * Detail menu -> share -> WeChat, tapped while the swipe guide of a first visit shows: with no WeChat on the phone the
     * app says so instead of sharing.
     */
    @Test
    public void j_shareWithoutWeChat() {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        assertTrue(phone.find("tv_novice_guide_for_personal_page") != null); // the swipe guide of a first visit
        phone.click("title_right_layout_1");
        View window = phone.top().getWindow().getDecorView(); // a finger: the menu and the share panel lie above the guide
        CardsJobsTest.tap(phone, window, phone.find("card_list_menu_share_card"));
        CardsJobsTest.tap(phone, window, phone.find("imageview_wechat"));
        assertEquals(phone.top().getString(R.string.weixin_install), AppDriver.toast());
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
    }

    /**
     * Alice's detail, her card completed on another phone with a mail address and a photo: a tap on her number, confirmed,
     * hands it to the dialer; its message link and her mail address open the SMS and mail apps; the menu's save to
     * contacts writes her name and number into the phone's contacts.
     */
    @Test
    public void k_callMessageMailAndSaveToContacts() throws Exception {
        ContactsJobsTest.phoneHolds();
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_CONTACTS);
        // the phone's dialer, SMS and mail apps
        for (String[] handler : new String[][] {{Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_VIEW, "smsto"}, {Intent.ACTION_SENDTO, "mailto"}}) {
            ComponentName c = new ComponentName("com.android.phone", "com.android.phone." + handler[1]);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(handler[0]);
            f.addDataScheme(handler[1]);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
        bob();
        String id = ContactCardsCache.getInstance().searchCards("Alice").get(0).getServerId();
        JSONObject card = Accounts.server(BOB, "/contact/vcard", "vcardid=" + id).getJSONArray("vcards").getJSONObject(0);
        String vcard = card.getString("vcard").replace("\"mobile\":", "\"email\":[{\"input\":\"11\",\"is_changed\":\"0\",\"title\":\"Email\",\"title_self_def\":\"0\",\"value\":\"alice@example.com\"}],\"mobile\":");
        Accounts.http("PUT", "/contact/vcard", TokenServiceManager.getAccessToken(), "vcardid=" + id + "&vcard=" + URLEncoder.encode(vcard, "UTF-8") + "&avatar=" + card.getString("picture"));
        AppDriver phone = bob(); // the next start syncs her card
        Accounts.until(phone, 20, () -> !ContactCardsCache.getInstance().searchCards("Alice").get(0).getAddresses().isEmpty());
        searchAndOpen(swipeToSearch(phone), "Alice");
        String number = ContactCardsCache.getInstance().searchCards("Alice").get(0).getCallNumber();
        phone.click(number).find("btn_positive").performClick(); // the call dialog's call
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + number, dial.getDataString());
        ((View) phone.find(number).getParent()).findViewById(R.id.textview_sns).performClick(); // the number's message link
        assertEquals("smsto:" + number, shadowOf(app).getNextStartedActivity().getDataString());
        phone.find("alice@example.com").performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:alice@example.com", mail.getDataString());
        phone.click("title_right_layout_1").click("card_list_menu_save_contacts");
        String mobile = "vnd.android.cursor.item/phone_v2";
        Accounts.until(phone, 20, () -> contactData("raw_contact_id", "mimetype=? and data1=?", mobile, number) != null);
        String rawContact = contactData("raw_contact_id", "mimetype=? and data1=?", mobile, number);
        assertTrue(phone.describe(), rawContact != null);
        assertEquals("Alice Zhang", contactData("data2", "mimetype=? and raw_contact_id=?", "vnd.android.cursor.item/name", rawContact));
    }

    /**
     * Alice writes a text on her card's personal page and saves the page: it is published, stays when she opens her card
     * again, and Bob's phone shows it on her card's personal page, once, without a second text she has not published yet.
     */
    @Test
    public void l_friendsPersonalPage() throws Exception {
        bob();
        AppDriver alice = CardsJobsTest.openMyCard(Accounts.login(ALICE));
        alice.click("pp_menu_text").waitSeconds(1);
        alice.type("ps_text_etv", "Twenty years in tea");
        alice.click("extends_card_text_detail_save");
        Accounts.until(alice, 20, () -> alice.find("Twenty years in tea") != null);
        alice.click("personalpage_titlebar_save"); // the page's save (edit mode) publishes what was added
        Accounts.until(alice, 20, () -> alice.top().getString(R.string.extend_personalpage_publish_success).equals(AppDriver.toast()));
        assertEquals(alice.top().getString(R.string.extend_personalpage_publish_success), AppDriver.toast());
        assertEquals("Twenty years in tea|", AppDriver.texts(alice.waitSeconds(1).find("content_rv"))); // once: the page's refill after it appends none again
        CardsJobsTest.openMyCard(alice.back()).waitSeconds(3); // her card again: the page loads and keeps what was published
        assertTrue(alice.describe(), alice.find("Twenty years in tea") != null);
        assertTrue(Accounts.server(ALICE, "/contact/common/getextenddetail", "vcardid=" + aliceCard).toString().contains("Twenty years in tea"));
        // a second text, saved from her other phone and not yet published
        Accounts.http("POST", "/contact/common/addextenddetail", Accounts.otherPhone(ALICE), "vcardid=" + aliceCard
                + "&type=0&sort=2&status=2&content=Tea+on+Fridays&resinfo=" + URLEncoder.encode("{\"width\":\"1.0\",\"height\":\"1.0\"}", "UTF-8"));
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        Accounts.until(phone, 20, () -> phone.find("Twenty years in tea") != null);
        assertEquals(R.id.mpp_item_tv, phone.find("Twenty years in tea").getId()); // an item of her personal page
        assertEquals("Twenty years in tea|", AppDriver.texts(phone.find("content_rv"))); // once, and not what she has not published
    }

    /**
     * Alice adds her company and its address on her phone: Bob's copy of her card takes them at his next start, her
     * card shows that it has new records, which list her edit (a later save of her card keeps the mark cleared), and his
     * relation map places her where they met (the exchange's place).
     */
    @Test
    public void m_alicesEditReachesBob() throws Exception {
        bob();
        JSONObject vcard = new JSONObject(Accounts.server(ALICE, "/contact/vcard", "vcardid=" + aliceCard).getJSONArray("vcards").getJSONObject(0).getString("vcard"));
        vcard.getJSONObject("front").put("company", new org.json.JSONArray("[{\"company_name\":[{\"input\":\"9\",\"is_changed\":\"0\",\"title\":\"Company\","
                + "\"title_self_def\":\"0\",\"value\":\"Tea House\"}],\"address\":[{\"input\":\"7\",\"is_changed\":\"0\",\"title\":\"Address\","
                + "\"title_self_def\":\"0\",\"value\":\"8 Garden Lane\"}]}]"));
        Accounts.http("PUT", "/contact/vcard", Accounts.otherPhone(ALICE), "vcardid=" + aliceCard + "&vcard=" + URLEncoder.encode(vcard.toString(), "UTF-8"));
        AppDriver phone = bob(); // his next start syncs her card
        Accounts.until(phone, 20, () -> "8 Garden Lane".equals(ContactCardsCache.getInstance().searchCards("Alice").get(0).getFirstName())
                && ContactCardsCache.getInstance().searchCards("Alice").get(0).getRecordCount() > 0);
        GetRelationMapResponeBean.RelationMapBean met = null;
        for (GetRelationMapResponeBean.RelationMapBean b : new ContactCardsModel(phone.top()).getRelationMaps()) if ("Alice Zhang".equals(b.getContactname())) met = b;
        assertEquals("8 Garden Lane", met.getAddress());
        assertEquals("31.2", met.getLatitude());
        assertEquals("121.4", met.getLongitude());
        searchAndOpen(swipeToSearch(phone), "Alice");
        assertTrue(phone.describe(), phone.find("Tea House") != null);
        boolean marked = phone.find("iv_record_mark") != null; // her card has new records (the records row clears the mark)
        phone.click("linearlayout_record"); // her records list her edit
        Accounts.until(phone, 20, () -> phone.find("historyCardModityInfo") != null);
        assertEquals("InterRecordCardActivity", phone.top().getClass().getSimpleName());
        String change = ((TextView) phone.find("historyCardModityInfo")).getText().toString();
        assertTrue(change, change.startsWith(phone.top().getString(R.string.card_info_update) + phone.top().getString(R.string.myself_company)));
        assertTrue(marked);
        // a save of her card as the detail read it (a star) keeps the mark as the records row left it
        long alice = ContactCardsCache.getInstance().searchCards("Alice").get(0).getLocalId();
        boolean starred = new CardModel(phone.top()).getCard(alice).isShared();
        phone.back().click("imageview_importent");
        Accounts.until(phone, 20, () -> new CardModel(phone.top()).getCard(alice).isShared() != starred);
        phone.back();
        searchAndOpen(swipeToSearch(phone), "Alice");
        assertEquals(null, phone.find("iv_record_mark"));
    }

    /**
     * Alice's detail -> add friend, and the screen turned before the server's answer comes: the answer finds the first
     * screen's part gone, and the app goes on. (Her card is a friend's: the button is hidden, its own handler takes the tap.)
     */
    @Test
    public void n_addFriendAnsweredAfterTheScreenTurned() {
        AppDriver phone = searchAndOpen(swipeToSearch(bob()), "Alice");
        phone.top().findViewById(R.id.button_add_friend).performClick();
        phone.top().recreate(); // before the answer is handled
        phone.waitSeconds(2);
        assertEquals("NewCardDetailActivity", phone.top().getClass().getSimpleName());
    }

    /** A column of the first data row in the phone's contacts that matches where, or null. */
    private static String contactData(String column, String where, String... args) {
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(android.provider.ContactsContract.Data.CONTENT_URI, new String[] {column}, where, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The title bar's second right button, which has no id of its own. */
    static View secondTitleButton(AppDriver phone) {
        ViewGroup titleBar = (ViewGroup) phone.find("title_bar");
        for (int i = 0; i < titleBar.getChildCount(); i++) {
            View c = titleBar.getChildAt(i);
            if (c.getId() == View.NO_ID && c.hasOnClickListeners() && c.isShown()) return c;
        }
        return null;
    }

    private static String name(AppDriver phone) {
        View v = phone.find("textview_name");
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static void collect(View v, int id, java.util.List<View> out) {
        if (v.getId() == id) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    private static View clickable(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c.hasOnClickListeners()) return c;
            if (c instanceof ViewGroup && clickable((ViewGroup) c) != null) return clickable((ViewGroup) c);
        }
        return null;
    }
}
