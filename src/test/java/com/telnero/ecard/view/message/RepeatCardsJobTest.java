package com.telnero.ecard.view.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.message.activities.BusinessCardRepeatRemindActivity2;
import com.telnero.ecard.view.message.activities.NotCardDataActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Repeated cards (BusinessCardRepeatRemindActivity2) and the page for a card the phone doesn't hold (NotCardDataActivity),
 * on a phone of its own. */
@RunWith(RobolectricTestRunner.class)
public class RepeatCardsJobTest {
    private static final String MOBILE = "13800138051";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** Two cards of one person in the case: the server's notice of them (push 208) shows as a conversation; merging there
     * keeps the chosen card with the other's details and deletes the other on the server. */
    @Test
    public void repeatedCardsAreMergedFromTheirNotice() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        String token = TokenServiceManager.getAccessToken();
        // a card carries its name in its vcard, as the app uploads it and reads it (CardDownloadTask, CardJsonUtils)
        String vcard = "&vcard=" + java.net.URLEncoder.encode("{\"front\":{\"name\":[{\"input\":\"8\",\"title\":\"\u59d3\u540d\",\"value\":\"Li Lei\"}]}}", "UTF-8");
        String kept = Accounts.http("POST", "/contact/vcard", token, "company=Acme&localuuid=li-lei-1" + vcard).getJSONObject("body").getString("vcardid");
        String other = Accounts.http("POST", "/contact/vcard", token, "title=Manager&localuuid=li-lei-2" + vcard).getJSONObject("body").getString("vcardid");
        SyncLauncher.startSync(phone.top());
        CardModel cards = new CardModel(phone.top());
        Accounts.until(phone, 20, () -> cards.findCardByServerId(kept) != null && cards.findCardByServerId(other) != null);
        String id = StubServer.pushMessage(MOBILE, 208, "{\"data\":[{\"vcardid\":\"" + kept + "\"},{\"vcardid\":\"" + other + "\"}]}");
        assertTrue(PushManager.deliver(RuntimeEnvironment.getApplication(), ("{\"messagetype\":208,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8)));
        ListView chats = phone.top().findViewById(R.id.chat_list);
        Accounts.until(phone, 20, () -> AppDriver.rowWith(chats, "Repeated cards") != null);
        AppDriver.rowWith(chats, "Repeated cards").findViewById(R.id.list_conversation_system).performClick();
        Accounts.until(phone, 10, () -> phone.top() instanceof BusinessCardRepeatRemindActivity2);
        assertEquals(phone.describe(), BusinessCardRepeatRemindActivity2.class, phone.top().getClass());
        android.app.Activity first = phone.top();
        ExpandableListView list = phone.top().findViewById(R.id.business_card_repeat_listview);
        Accounts.until(phone, 10, () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Li Lei", ((TextView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.name_textview)).getText().toString());
        // the first card stays chosen; "merge" sits on the group's last card
        list.getExpandableListAdapter().getChildView(0, 1, true, null, list).findViewById(R.id.tv_message_repeat).performClick();
        Accounts.until(phone, 20, () -> "Cards merged".equals(AppDriver.toast()));
        assertEquals("Cards merged", AppDriver.toast());
        Accounts.until(phone, 20, () -> vcards(token, other) == 0);
        assertEquals(0, vcards(token, other));
        JSONObject merged = Accounts.http("GET", "/contact/vcard?vcardid=" + kept, token, null).getJSONObject("body").getJSONArray("vcards").getJSONObject(0);
        assertEquals("Manager", merged.getString("title"));
        assertEquals("Acme", merged.getString("company"));

        // a notice about cards this phone doesn't hold: a card's picture opens the "no card" page
        String next = StubServer.pushMessage(MOBILE, 208, "{\"data\":[{\"vcardid\":\"80001\"},{\"vcardid\":\"80002\"}]}");
        assertTrue(PushManager.deliver(RuntimeEnvironment.getApplication(), ("{\"messagetype\":208,\"id\":" + next + "}").getBytes(StandardCharsets.UTF_8)));
        // the conversation, read when opened, shows the new notice as unread once it is stored
        Accounts.until(phone, 20, () -> AppDriver.rowWith(chats, "Repeated cards") != null && AppDriver.rowWith(chats, "Repeated cards")
                .findViewById(R.id.list_conversation_system_unread_status).getVisibility() == View.VISIBLE);
        AppDriver.rowWith(chats, "Repeated cards").findViewById(R.id.list_conversation_system).performClick();
        Accounts.until(phone, 10, () -> phone.top() instanceof BusinessCardRepeatRemindActivity2 && phone.top() != first);
        ExpandableListView unknown = phone.top().findViewById(R.id.business_card_repeat_listview);
        Accounts.until(phone, 10, () -> unknown.getExpandableListAdapter() != null && unknown.getExpandableListAdapter().getGroupCount() == 1);
        unknown.getExpandableListAdapter().getChildView(0, 0, false, null, unknown).findViewById(R.id.imageview).performClick();
        Accounts.until(phone, 5, () -> phone.top() instanceof NotCardDataActivity);
        assertEquals("This card has been deleted", ((TextView) phone.find("not_data_content")).getText().toString());
    }

    private static int vcards(String token, String id) {
        try {
            return Accounts.http("GET", "/contact/vcard?vcardid=" + id, token, null).getJSONObject("body").getJSONArray("vcards").length();
        } catch (Exception e) {
            return -1;
        }
    }
}
