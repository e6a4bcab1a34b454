package com.telnero.ecard.view.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.json.JSONObject;
import com.telnero.ecard.R;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.exchange.activity.QrCodeExchangeResultActivity;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;


/**
 * QR exchange: Bob's scanner read Alice's card QR and opens the result screen as the scanner does; the screen
 * fetches Alice's card and sends the exchange. Bob then holds Alice's card, filed under his own card (listed under
 * it on his phone), and Alice has Bob's friend request.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QrExchangeTest {
    private static final String ALICE = "13800138101", BOB = "13800138102";
    private static String aliceCard, bobCard;

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** Opens the result screen for q and waits for the server's answer: the toast named by toast. */
    private static AppDriver scan(AppDriver phone, String q, int toast) {
        CardInfo mine = new MyCardModel(phone.top()).getMyCard();
        Intent it = new Intent(phone.top(), QrCodeExchangeResultActivity.class).putExtra("q", q).putExtra("qmodule", "card")
                .putExtra("name", "Alice").putExtra("company", "").putExtra("latitude", 31.2).putExtra("longitude", 121.4)
                .putExtra("selfvcardid", mine.getServerId()).putExtra("card_bean", mine).putExtra("fromMoule", "CSMainActivity");
        phone.top().startActivity(it);
        String answer = phone.top().getString(toast);
        Accounts.until(phone, 20, () -> answer.equals(AppDriver.toast()));
        return phone;
    }

    @Test
    public void a_aliceHasACard() {
        AppDriver phone = Accounts.register(ALICE, "Alice");
        aliceCard = new MyCardModel(phone.top()).getMyCard().getServerId();
        assertNotNull(aliceCard);
    }

    @Test
    public void b_bobScansAlicesQrAndBothSeeTheExchange() throws Exception {
        AppDriver phone = scan(Accounts.register(BOB, "Bob"), aliceCard, R.string.qrcode_cardsave_requestsend);
        assertEquals(phone.top().getString(R.string.qrcode_cardsave_requestsend), AppDriver.toast());
        bobCard = new MyCardModel(phone.top()).getMyCard().getServerId();

        JSONObject bobs = Accounts.server(BOB, "/contact/vcard/sync", "cardtype=false");
        assertEquals(1, bobs.getInt("numfound"));
        String copy = bobs.getJSONArray("vcards").getJSONObject(0).getString("vcardid");
        JSONObject card = Accounts.server(BOB, "/contact/vcard", "vcardid=" + copy).getJSONArray("vcards").getJSONObject(0);
        assertEquals(bobCard, card.getString("sourceuuid"));
        int requests = 0;
        org.json.JSONArray messages = Accounts.server(ALICE, "/accountbiz/pushmessage", "").getJSONArray("list");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("type") == 201) requests++;
        }
        assertEquals(1, requests);
    }

    @Test
    public void c_scanningItAgainSaysTheCardIsAlreadyThere() {
        AppDriver phone = scan(Accounts.login(BOB), aliceCard, R.string.qrcode_cardexists_requestsend);
        assertEquals(phone.top().getString(R.string.qrcode_cardexists_requestsend), AppDriver.toast());
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().getContactCards(bobCard).size() == 1);
        assertEquals("Alice", ContactCardsCache.getInstance().getContactCards(bobCard).get(0).getName());
    }

    @Test
    public void d_aQrOfACardThatIsGoneDoesNotSayTheRequestWasSent() {
        AppDriver phone = Accounts.login(BOB);
        CardInfo mine = new MyCardModel(phone.top()).getMyCard();
        phone.top().startActivity(new Intent(phone.top(), QrCodeExchangeResultActivity.class).putExtra("q", "404404").putExtra("qmodule", "card")
                .putExtra("selfvcardid", mine.getServerId()).putExtra("card_bean", mine).putExtra("fromMoule", "CSMainActivity"));
        Accounts.until(phone, 20, () -> phone.top() instanceof QrCodeExchangeResultActivity && !phone.describe().contains("dialog:"));
        phone.waitSeconds(3);
        assertNotEquals(phone.top().getString(R.string.qrcode_cardsave_requestsend), AppDriver.toast());
    }
}
