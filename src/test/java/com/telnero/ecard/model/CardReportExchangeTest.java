package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telnero.ecard.R;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.cards.activity.CardReportActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reporting another user's card (CardReportActivity -> CardModel.reportCard) and exchanging cards (ContactCardsModel.exchangeCard). */
@RunWith(RobolectricTestRunner.class)
public class CardReportExchangeTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    /** Another user with a card of his own on the server; his card as my phone knows it. */
    private static CardInfo othersCard(String name) throws Exception {
        JSONObject bob = Accounts.otherAccount(Accounts.newMobile());
        JSONObject card = Accounts.http("POST", "/contact/vcard", bob.getString("accesstoken"), "self=true&name=" + name);
        CardInfo info = new CardInfo();
        info.setName(name);
        info.setTitle(bob.getString("clientid"));
        info.setServerId(card.getJSONObject("body").getString("vcardid"));
        return info;
    }

    /** Opens the report screen as the card detail's menu does, picks a reason, writes why and sends; the toast. */
    private static String report(AppDriver phone, CardInfo card) {
        phone.top().startActivity(new Intent(phone.top(), CardReportActivity.class).putExtra("card_bean", card));
        phone.waitSeconds(1);
        org.robolectric.shadows.ShadowToast.reset();
        phone.click("recharge_rubbish_marketing").type("et_report_discribe", "Sells things").click("bt_report_comment");
        Accounts.until(phone, 20, () -> AppDriver.toast() != null);
        String toast = AppDriver.toast();
        phone.back();
        return toast;
    }

    @Test
    public void aCardIsReportedOnceAndAnUnknownCardIsRefused() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        CardInfo bob = othersCard("Bob");
        assertEquals(phone.top().getString(R.string.report_succeed), report(phone, bob));
        assertEquals(phone.top().getString(R.string.report_fail_for_exist), report(phone, bob));
        bob.setServerId("404404");
        assertEquals(phone.top().getString(R.string.report_fail), report(phone, bob));
    }

    /** A description of 600 characters, half of them spaces, is cut to the 500 the report takes, and the screen stays open. */
    @Test
    public void aLongDescriptionWithSpacesIsCutTo500() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        phone.top().startActivity(new Intent(phone.top(), CardReportActivity.class).putExtra("card_bean", new CardInfo()));
        phone.waitSeconds(1);
        phone.type("et_report_discribe", new String(new char[300]).replace("\0", "a "));
        assertEquals(500, ((android.widget.EditText) phone.find("et_report_discribe")).getText().length());
        assertEquals("CardReportActivity", phone.top().getClass().getSimpleName());
    }

    private static ContactCardsModel.ContactCardAddCallback into(final Object[] box) {
        return new ContactCardsModel.ContactCardAddCallback() {
            public void onSuccess(CardInfo data, int sendstatus) {
                box[0] = "saved " + sendstatus;
            }

            public void onFailure(int statusCode, CardInfo localData) {
                box[0] = "refused " + statusCode;
            }
        };
    }

    @Test
    public void anExchangedCardIsSavedToMyAccountAndAnUnknownOneIsRefused() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        // the server exchanges only once my own card is there: the sync after registering sends it
        Accounts.until(phone, 20, () -> held().contains("Tester"));
        CardInfo carol = othersCard("Carol");
        ContactCardsModel contacts = new ContactCardsModel(RuntimeEnvironment.getApplication());
        Object[] box = new Object[1];
        contacts.exchangeCard("savecard", 31.2, 121.4, "qrcode", carol.getServerId(), into(box), true);
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals("saved 0", box[0]);
        assertTrue(held().contains("Carol"));

        box[0] = null;
        contacts.exchangeCard("savecard", 31.2, 121.4, "qrcode", "404404", into(box), true);
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals("refused 1", box[0]);
    }

    /** The cards my account holds on the server. */
    private static String held() {
        try {
            return Accounts.serverGet("/contact/vcard", null).getJSONObject("body").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
