package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

/**
 * The jobs of view/cards, each from the program's start as a user runs it. One account for the class
 * (registered by the first method); each method gets a fresh phone, so the methods run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardsJobsTest {
    static final String MOBILE = "13900139001";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static String screen(AppDriver phone) {
        return phone.top().getClass().getSimpleName();
    }

    /** A finger tap at the centre of the view, for views that act on touches rather than clicks. */
    static void tap(AppDriver phone, View target, View v) {
        int[] at = new int[2], base = new int[2];
        v.getLocationInWindow(at);
        target.getLocationInWindow(base);
        View root = target;
        float x = at[0] - base[0] + v.getWidth() / 2f, y = at[1] - base[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        phone.waitSeconds(1);
    }

    @Test
    public void a_cardCaseListsMyCardAndOpensItsDetail() {
        AppDriver phone = Accounts.register(MOBILE);
        assertEquals("MainTabActivity", screen(phone));
        Accounts.until(phone, 20, () -> phone.find("cardcase_card_item") != null); // my card, from the first sync
        tap(phone, phone.find("cardcase_list"), phone.find("cardcase_card_item"));
        // the first visit shows the guide over the detail; its button closes it
        assertEquals("NewHandhelperCustomCardActivity", screen(phone));
        phone.click("button");
        phone.waitSeconds(1);
        assertEquals("NewCardDetailActivity", screen(phone));
        assertEquals("Tester", ((TextView) phone.find("textview_name")).getText().toString());
    }

    @Test
    public void b_groupIsCreated() {
        AppDriver phone = Accounts.enter(MOBILE);
        phone.click("tv_action_card_group").click("cards_group_add_button");
        phone.type("edit_group_name", "Friends");
        tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        Accounts.until(phone, 20, () -> groups(phone).equals(List.of("Friends")));
        assertEquals(List.of("Friends"), groups(phone));
    }

    private static List<String> groups(AppDriver phone) {
        List<String> names = new ArrayList<>();
        for (CardGroup g : new CardGroupModel(phone.top()).getCustomGroups()) names.add(g.getName());
        return names;
    }

    static AppDriver openMyCard(AppDriver phone) {
        Accounts.until(phone, 20, () -> phone.find("cardcase_card_item") != null);
        tap(phone, phone.find("cardcase_list"), phone.find("cardcase_card_item"));
        // a tap on a card that is not on top brings it to the top first
        if ("MainTabActivity".equals(screen(phone))) tap(phone, phone.find("cardcase_list"), phone.find("cardcase_card_item"));
        if ("NewHandhelperCustomCardActivity".equals(screen(phone))) phone.click("button");
        return phone.waitSeconds(1);
    }

    /**
     * My card gets a company and a mail row: the detail shows them on return, the editor holds them, and my QR code
     * (Me tab) carries the company. A job title typed in next shows on the detail with no "Message" beside it.
     */
    @Test
    public void c_editMyCard() throws Exception {
        AppDriver phone = openMyCard(Accounts.enter(MOBILE));
        phone.click("button_edit").waitSeconds(1);
        assertEquals("EditCardBasicInfoActivity", screen(phone));
        View company = phone.find("linearlayout_company");
        ((EditText) company.findViewById(id(phone, "edittext_name"))).setText("Acme Ltd");
        phone.click("textview_add_email");
        ViewGroup mails = (ViewGroup) phone.find("linearlayout_email");
        ((EditText) mails.getChildAt(mails.getChildCount() - 1).findViewById(id(phone, "edittext_name"))).setText("tess@acme.test");
        tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        Accounts.until(phone, 20, () -> "NewCardDetailActivity".equals(screen(phone)));
        assertEquals("NewCardDetailActivity", screen(phone));
        assertEquals("Acme Ltd", ((TextView) phone.find("linearlayout_body_company").findViewById(id(phone, "textview_value"))).getText().toString());
        assertEquals("tess@acme.test", ((TextView) phone.find("linearlayout_body_email").findViewById(id(phone, "textview_value"))).getText().toString());
        phone.click("button_edit").waitSeconds(1);
        View saved = phone.find("linearlayout_company");
        assertEquals("Acme Ltd", ((EditText) saved.findViewById(id(phone, "edittext_name"))).getText().toString());
        phone.back();
        phone.click("linearlayout_dynamic"); // the card's history lists the edit: a company added
        assertEquals("HistoryCardActivity", screen(phone));
        Accounts.until(phone, 20, () -> phone.find("historyCardModityInfo") != null);
        String added = phone.top().getString(com.telnero.ecard.R.string.card_info_add) + phone.top().getString(com.telnero.ecard.R.string.myself_company);
        View info = phone.find("historyCardModityInfo");
        assertTrue(phone.describe(), info != null && ((TextView) info).getText().toString().contains(added));
        phone.back().click("button_edit").waitSeconds(1);
        ((EditText) phone.find("linearlayout_job").findViewById(id(phone, "edittext_name"))).setText("Sales Lead");
        tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        Accounts.until(phone, 20, () -> "NewCardDetailActivity".equals(screen(phone)));
        View job = phone.find("linearlayout_body_company").findViewById(id(phone, "linearlayout_job"));
        assertEquals("Sales Lead", ((TextView) job.findViewById(id(phone, "textview_value"))).getText().toString());
        assertTrue(job.findViewById(id(phone, "textview_value")).isShown());
        assertTrue(phone.describe(), !job.findViewById(id(phone, "textview_sns")).isShown());

        String qr = AppDriver.qrText(Accounts.enter(MOBILE).click("home_myself").click("myself_qr_code").find("home_qr_code"));
        assertTrue(qr, qr.contains("company=Acme%20Ltd"));
    }

    @Test
    public void d_detailMenu() {
        AppDriver phone = openMyCard(Accounts.enter(MOBILE));
        assertEquals("Tester", ((TextView) phone.find("textview_name")).getText().toString());
        phone.click("title_right_layout_1").waitSeconds(1);
        assertTrue(phone.find("card_list_menu_edit").isShown());
        assertTrue(phone.find("card_list_menu_share_card").isShown());
        assertTrue(phone.find("card_list_menu_template").isShown());
    }

    /** The VIP ran out two days ago and more: on day 3 the dialog still asks to renew or log out. */
    @Test
    public void e_vipExpired() {
        server.StubServer.setVip(MOBILE, System.currentTimeMillis() - 2 * 86400_000L - 3600_000L, 0);
        AppDriver phone = Accounts.enter(MOBILE);
        Accounts.until(phone, 20, () -> phone.find("message") != null); // the server's VIP answer
        assertEquals("Tester, your VIP membership has expired. Renew it or log out.", ((TextView) phone.find("message")).getText().toString());
        assertTrue(phone.find("btn_positive").isShown());
    }

    /**
     * Search asks the server and shows the contact cards it names; my own card is no contact, so none shows. A card
     * typed in with the mobile 1234-0101 is found by the number's unbroken digits.
     */
    @Test
    public void f_searchShowsNoResultForMyOwnCard() {
        AppDriver phone = Accounts.enter(MOBILE).click("home_add").click("tv_manual_input");
        phone.type("edittext_name", "Erin Park").click("textview_add_mobilephone");
        ((EditText) phone.find("linearlayout_mobilephone").findViewById(id(phone, "edittext_name"))).setText("1234-0101");
        tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        Accounts.until(phone, 20, () -> "MainTabActivity".equals(screen(phone)) && ContactCardsCache.getInstance().searchCards("Erin Park").stream().anyMatch(c -> c.getServerId() != null && !c.getServerId().isEmpty())); // uploaded
        EditText box = CardDetailJobsTest.swipeToSearch(phone).top().findViewById(id(phone, "card_search_edit"));
        box.setText("Test");
        Accounts.until(phone, 20, () -> phone.top().findViewById(id(phone, "no_result")).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, phone.top().findViewById(id(phone, "no_result")).getVisibility());
        assertEquals(View.GONE, phone.top().findViewById(id(phone, "list_container")).getVisibility());
        box.setText("12340101");
        Accounts.until(phone, 20, () -> phone.top().findViewById(id(phone, "list_container")).getVisibility() == View.VISIBLE);
        assertTrue(phone.top().findViewById(id(phone, "result_list")).findViewById(id(phone, "cardcase_card_item")).isShown()); // Erin's card
    }

    @Test
    public void g_groupWithoutANameIsNotSaved() {
        AppDriver phone = Accounts.enter(MOBILE);
        phone.click("tv_action_card_group").click("cards_group_add_button");
        tap(phone, phone.find("title_right_layout_1"), phone.find("title_right_layout_1"));
        assertEquals("CardGroupSelectCardActivity", screen(phone));
        assertEquals(1, new CardGroupModel(phone.top()).getCustomGroups().size());
    }

    @Test
    public void h_vipStillValidShowsNoDialog() {
        server.StubServer.setVip(MOBILE, System.currentTimeMillis() + 10 * 86400_000L, 0);
        AppDriver phone = Accounts.enter(MOBILE);
        assertEquals("MainTabActivity", screen(phone));
        assertEquals(null, phone.find("btn_positive"));
    }

    @Test
    public void i_groupIsDeleted() {
        AppDriver phone = Accounts.enter(MOBILE);
        phone.click("tv_action_card_group").waitSeconds(1);
        android.widget.ListView groups = (android.widget.ListView) phone.find("cards_group_list");
        groups.performItemClick(groups.getChildAt(1), 1, groups.getItemIdAtPosition(1));
        phone.waitSeconds(1);
        assertEquals("CardGroupDetailActivity", screen(phone));
        phone.click("title_right_layout_1").click("card_list_menu_delete_group");
        assertEquals("OK", ((TextView) phone.find("btn_positive")).getText().toString());
        phone.click("btn_positive");
        Accounts.until(phone, 20, () -> "CardGroupActivity".equals(screen(phone)) && groups(phone).isEmpty());
        assertEquals("CardGroupActivity", screen(phone));
        assertEquals(null, phone.find("Friends"));
        assertEquals(0, new CardGroupModel(phone.top()).getCustomGroups().size());
    }

    /**
     * A finger's sideways drag on the card case's top card shows its star and delete: the star marks Erin's card (f_)
     * important, the delete asks and removes it. My own card on top does not slide.
     */
    @Test
    public void j_topCardSlidesToItsStarAndDelete() {
        AppDriver phone = Accounts.enter(MOBILE);
        Accounts.until(phone, 20, () -> phone.find("cardcase_card_item") != null);
        assertEquals(0, phone.swipe("cardcase_card_item", -250, 0).find("cardcase_card_item").getScrollX());
        phone.swipe("cardcase_list", -250).waitSeconds(2); // Erin's card comes to the first slot
        assertTrue(phone.describe(), phone.swipe("cardcase_card_item", -250, 0).find("cardcase_card_item").getScrollX() > 0);
        phone.click("card_list_item_important");
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().searchCards("Erin Park").get(0).isShared());
        assertEquals("Marked as important", AppDriver.toast());
        assertTrue(phone.describe(), phone.waitSeconds(2).swipe("cardcase_card_item", -250, 0).find("cardcase_card_item").getScrollX() > 0);
        phone.click("card_list_item_delete");
        assertEquals("Delete this card?", ((TextView) phone.find("dialog_message")).getText().toString());
        phone.click("btn_positive");
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().searchCards("Erin Park").isEmpty());
        assertTrue(ContactCardsCache.getInstance().searchCards("Erin Park").isEmpty());
    }

    /** My card's editor closed unchanged: the picture it showed, the placeholder or the memory cache's, stays drawable. */
    @Test
    public void k_editorClosedKeepsItsSharedPictureDrawable() {
        AppDriver phone = openMyCard(Accounts.enter(MOBILE)).click("button_edit").waitSeconds(1);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) ((ViewGroup) phone.find("view_pager")).getChildAt(0)).getDrawable()).getBitmap();
        phone.back();
        assertTrue(phone.describe(), !shown.isRecycled());
    }

    private static int id(AppDriver phone, String name) {
        return phone.top().getResources().getIdentifier(name, "id", phone.top().getPackageName());
    }
}
