package com.telnero.ecard.view.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import com.telnero.ecard.R;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.group.CardGroup;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.cards.activity.CardGroupAddGroupActivity;
import com.telnero.ecard.view.cards.activity.CardGroupSelectCardActivity;
import com.telnero.ecard.view.cards.activity.CardGroupSelectGroupActivity;

/** Card groups from the card case's group button: made, filled, renamed, emptied, as the server then holds them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGroupJobsTest {
    static final String MOBILE = "13900139301";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Before
    public void newProcess() throws Exception {
        new ContactsJobsTest().newProcess();
    }

    /** The groups the server holds for the account. */
    static JSONArray serverGroups() throws Exception {
        return Accounts.serverGet("/contact/vcard/group", null).getJSONObject("body").getJSONArray("groups");
    }

    static JSONObject serverGroup(String name) throws Exception {
        JSONArray groups = serverGroups();
        for (int i = 0; i < groups.length(); i++) if (name.equals(groups.getJSONObject(i).optString("group"))) return groups.getJSONObject(i);
        return null;
    }

    interface Check {
        boolean run() throws Exception;
    }

    static boolean holds(Check check) {
        try {
            return check.run();
        } catch (Exception e) {
            return false;
        }
    }

    /** A tap on the list row that shows text, the list scrolled on to it as a finger scrolls. */
    static void tapRow(AppDriver phone, String listId, String text) {
        Accounts.until(phone, 10, () -> {
            ListView l = (ListView) phone.find(listId);
            if (phone.find(text) != null || l == null || l.getCount() == 0) return phone.find(text) != null;
            l.setSelection((l.getFirstVisiblePosition() + 1) % l.getCount());
            return false;
        });
        ListView list = (ListView) phone.find(listId);
        View row = phone.find(text);
        if (row == null) throw new AssertionError("no row " + text + " on " + phone.describe());
        int pos = list.getPositionForView(row);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        phone.waitSeconds(0.5);
    }

    /** Waits until the named screen is on top, as a user waits for it to come up. */
    static void shows(AppDriver phone, String screen) {
        Accounts.until(phone, 20, () -> screen.equals(phone.top().getClass().getSimpleName()));
        assertEquals(screen, phone.top().getClass().getSimpleName());
    }

    /** Whether the phone's group of this name is uploaded: it holds the server's id for it. */
    static boolean customGroupSynced(AppDriver phone, String name) {
        for (CardGroup g : new CardGroupModel(phone.top()).getCustomGroups()) if (name.equals(g.getName())) return g.getServerId() != null && !g.getServerId().isEmpty();
        return false;
    }

    /** Nothing in the app starts the add-group screen (the group button's add goes to the card picker): started here as a screen of the group list. */
    @Test
    public void a_addGroupScreenSavesTheGroupOnce() throws Exception {
        AppDriver phone = Accounts.register(MOBILE);
        phone.click("tv_action_card_group");
        shows(phone, "CardGroupActivity");
        phone.top().startActivityForResult(new Intent(phone.top(), CardGroupAddGroupActivity.class), 101);
        shows(phone, "CardGroupAddGroupActivity");
        phone.type("edittext", "Suppliers");
        View save = phone.find("title_right_layout_1");
        CardsJobsTest.tap(phone, save, save);
        shows(phone, "CardGroupActivity");
        Accounts.until(phone, 20, () -> holds(() -> serverGroup("Suppliers") != null) && customGroupSynced(phone, "Suppliers"));
        int named = 0;
        JSONArray groups = serverGroups();
        for (int i = 0; i < groups.length(); i++) if ("Suppliers".equals(groups.getJSONObject(i).optString("group"))) named++;
        assertEquals(1, named);
    }

    /** A group of two cards, renamed with one card unticked: the server keeps the other card in it. */
    @Test
    public void b_groupIsRenamedAndKeepsTheCardLeftInIt() throws Exception {
        ContactsJobsTest.phoneHolds();
        AppDriver phone = ContactsJobsTest.importAll(Accounts.enter(MOBILE));
        // both cards uploaded (their server ids known), as the group's members are sent by them
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().getAllCards().size() == 2
                && ContactCardsCache.getInstance().getAllCards().stream().allMatch(c -> c.getServerId() != null && !c.getServerId().isEmpty()));
        String alice = null, bob = null;
        for (CardInfo c : ContactCardsCache.getInstance().getAllCards()) if (c.getName().equals("Alice Wang")) alice = c.getServerId(); else bob = c.getServerId();
        phone.click("tv_action_card_group");
        shows(phone, "CardGroupActivity");
        phone.click("cards_group_add_button");
        shows(phone, "CardGroupSelectCardActivity");
        phone.type("edit_group_name", "Acme team");
        tapRow(phone, "listview", "Alice Wang");
        tapRow(phone, "listview", "Bob Li");
        View save = phone.find("title_right_layout_1");
        CardsJobsTest.tap(phone, save, save);
        Accounts.until(phone, 20, () -> holds(() -> serverGroup("Acme team").optString("vcardid").split(",").length == 2));
        assertEquals(java.util.Set.of(alice, bob), java.util.Set.of(serverGroup("Acme team").getString("vcardid").split(",")));

        shows(phone, "CardGroupActivity");
        tapRow(phone, "cards_group_list", "Acme team");
        shows(phone, "CardGroupDetailActivity");
        phone.click("title_right_layout_1").click("card_list_menu_edit_name");
        shows(phone, "CardGroupSelectCardActivity");
        // the group's two cards come picked, and the header counts them
        assertEquals(phone.top().getString(R.string.card_group_add_card, 2), ((TextView) phone.find("selected_count")).getText().toString());
        phone.type("edit_group_name", "Acme");
        tapRow(phone, "listview", "Alice Wang");
        save = phone.find("title_right_layout_1");
        CardsJobsTest.tap(phone, save, save);
        String kept = bob;
        Accounts.until(phone, 20, () -> holds(() -> serverGroup("Acme") != null && serverGroup("Acme").optString("vcardid").equals(kept)));
        assertEquals(bob, serverGroup("Acme").optString("vcardid"));
        assertEquals(null, serverGroup("Acme team"));
    }

    /** Cards of one company make a group of their own (the header's company entry), opened as a group detail. */
    @Test
    public void c_sameCompanyCardsMakeAGroup() {
        AppDriver phone = ContactsJobsTest.synced(Accounts.enter(MOBILE), 2);
        phone.click("tv_action_card_group");
        shows(phone, "CardGroupActivity");
        Accounts.until(phone, 10, () -> phone.find("cards_group_item_company_num") != null);
        assertEquals("1", ((TextView) phone.find("cards_group_item_company_num")).getText().toString());
        phone.click("cards_group_company_parent");
        Accounts.until(phone, 10, () -> phone.find("Acme") != null);
        assertNotNull(phone.describe(), phone.find(phone.top().getString(R.string.cardcase_company_group_name_count, 1)));
        tapRow(phone, "cards_group_list", "Acme");
        shows(phone, "CardGroupDetailActivity");
        Accounts.until(phone, 10, () -> phone.find("Acme(2)") != null);
        assertNotNull(phone.describe(), phone.find("Acme(2)"));
    }

    /** Cards picked in a group's detail are copied into another group (the group picker), and the server holds them there. */
    @Test
    public void d_cardsAreCopiedToAnotherGroup() throws Exception {
        AppDriver phone = ContactsJobsTest.synced(Accounts.enter(MOBILE), 2);
        Accounts.until(phone, 20, () -> new CardGroupModel(phone.top()).getCustomGroups().size() == 2);
        phone.click("tv_action_card_group");
        shows(phone, "CardGroupActivity");
        tapRow(phone, "cards_group_list", "Acme");
        shows(phone, "CardGroupDetailActivity");
        // Alice goes into the group first (its edit screen), then the menu copies her on
        phone.click("title_right_layout_1").click("card_list_menu_edit_name");
        shows(phone, "CardGroupSelectCardActivity");
        tapRow(phone, "listview", "Alice Wang");
        View save = phone.find("title_right_layout_1");
        CardsJobsTest.tap(phone, save, save);
        shows(phone, "CardGroupDetailActivity");
        Accounts.until(phone, 20, () -> phone.find("Acme(2)") != null); // the group shows her with Bob
        phone.click("title_right_layout_1").click("card_list_menu_move_people");
        shows(phone, "CardGroupSelectCardActivity");
        tapRow(phone, "listview", "Alice Wang");
        phone.click("title_right_layout_1");
        shows(phone, "CardGroupSelectGroupActivity");
        tapRow(phone, "cards_group_list", "Suppliers");
        phone.click("title_right_layout_1");
        shows(phone, "CardGroupDetailActivity");
        Accounts.until(phone, 20, () -> holds(() -> !serverGroup("Suppliers").optString("vcardid").isEmpty()));
        String alice = null;
        for (CardInfo c : ContactCardsCache.getInstance().getAllCards()) if (c.getName().equals("Alice Wang")) alice = c.getServerId();
        assertEquals(alice, serverGroup("Suppliers").getString("vcardid"));
    }

    /** The group picker (the card picker's next step) turned, as the phone is turned: it stays with the cards it was given. */
    @Test
    public void d_groupPickerTurnedKeepsItsCards() {
        AppDriver phone = ContactsJobsTest.synced(Accounts.enter(MOBILE), 2);
        phone.click("tv_action_card_group");
        shows(phone, "CardGroupActivity");
        CardGroup from = new CardGroupModel(phone.top()).getCustomGroups().stream().filter(g -> g.getName().equals("Acme")).findFirst().get();
        CardGroupSelectCardActivity.resultSelectedCards = new ArrayList<>(ContactCardsCache.getInstance().getAllCards());
        phone.top().startActivityForResult(new Intent(phone.top(), CardGroupSelectGroupActivity.class)
                .putExtra("card_beans", new ArrayList<CardInfo>()).putExtra("group_bean", from), 0);
        shows(phone, "CardGroupSelectGroupActivity");
        phone.top().recreate();
        phone.waitSeconds(1);
        assertEquals(phone.describe(), "CardGroupSelectGroupActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.describe(), phone.find("Suppliers") != null);
    }

    /** Groups picked in the group picker (the card picker's next step), then the title bar's cancel: the screen stays and asks before leaving. */
    @Test
    public void d_leavingTheGroupPickerWithGroupsPickedAsksFirst() {
        AppDriver phone = ContactsJobsTest.synced(Accounts.enter(MOBILE), 2);
        ArrayList<CardInfo> picked = new ArrayList<>(ContactCardsCache.getInstance().getAllCards());
        phone.click("tv_action_card_group");
        shows(phone, "CardGroupActivity");
        CardGroup from = new CardGroupModel(phone.top()).getCustomGroups().stream().filter(g -> g.getName().equals("Acme")).findFirst().get();
        CardGroupSelectCardActivity.resultSelectedCards = picked;
        phone.top().startActivityForResult(new Intent(phone.top(), CardGroupSelectGroupActivity.class)
                .putExtra("card_beans", new ArrayList<CardInfo>()).putExtra("group_bean", from), 0);
        shows(phone, "CardGroupSelectGroupActivity");
        tapRow(phone, "cards_group_list", "Suppliers");
        phone.click("title_left_layout").waitSeconds(1);
        assertEquals(phone.describe(), "CardGroupSelectGroupActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.describe(), !phone.top().isFinishing());
        assertNotNull(phone.describe(), phone.find(phone.top().getString(R.string.myself_dialog_save_info)));
    }

    /** The order of the groups saved for the account (another phone of it sorted them) is the order the group page shows. */
    @Test
    public void e_groupsShowInTheirSavedOrder() throws Exception {
        String token = Accounts.otherPhone(MOBILE);
        JSONArray groups = Accounts.server(MOBILE, "/contact/vcard/group", "").getJSONArray("groups");
        Thread.sleep(1100); // the server stamps changes in whole seconds: this one comes after this phone's last
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            // the group made last (Acme) above the first (Suppliers)
            Accounts.http("PUT", "/contact/vcard/group", token, "groupid=" + g.getString("groupid") + "&sorting=" + ("Acme".equals(g.getString("group")) ? 2 : 1));
        }
        AppDriver phone = ContactsJobsTest.synced(Accounts.enter(MOBILE), 2);
        Accounts.until(phone, 20, () -> new CardGroupModel(phone.top()).getCustomGroups().size() == 2
                && new CardGroupModel(phone.top()).getCustomGroups().get(0).getSortOrder() > 0);
        phone.click("tv_action_card_group");
        shows(phone, "CardGroupActivity");
        Accounts.until(phone, 10, () -> AppDriver.texts(phone.find("cards_group_list")).contains("Suppliers|"));
        String shown = AppDriver.texts(phone.find("cards_group_list"));
        assertTrue(shown, shown.indexOf("Acme|") >= 0 && shown.indexOf("Acme|") < shown.indexOf("Suppliers|"));
    }

    /** A group made on another phone of the account with both cards: Sync now (Settings) brings it here with its cards. */
    @Test
    public void f_groupMadeOnAnotherPhoneShowsItsCardsAfterSyncNow() throws Exception {
        AppDriver phone = ContactsJobsTest.synced(Accounts.enter(MOBILE), 2);
        Accounts.until(phone, 20, () -> new CardGroupModel(phone.top()).getCustomGroups().size() == 2);
        StringBuilder cards = new StringBuilder();
        for (CardInfo c : ContactCardsCache.getInstance().getAllCards()) cards.append(",").append(c.getServerId());
        Thread.sleep(1100); // the server stamps changes in whole seconds: this one comes after this phone's last sync
        Accounts.http("POST", "/contact/vcard/group", Accounts.otherPhone(MOBILE), "group=Late+crew&sorting=3&vcardid=" + cards.substring(1));
        phone.click("home_myself").click("myself_settings").click("sync_list").click("relayout_manual");
        Accounts.until(phone, 20, () -> customGroupSynced(phone, "Late crew"));
        phone.back().back().click("home_cardcontacts").click("tv_action_card_group");
        shows(phone, "CardGroupActivity");
        tapRow(phone, "cards_group_list", "Late crew");
        shows(phone, "CardGroupDetailActivity");
        Accounts.until(phone, 10, () -> phone.find("Late crew(2)") != null);
        assertNotNull(phone.describe(), phone.find("Late crew(2)"));
    }
}
