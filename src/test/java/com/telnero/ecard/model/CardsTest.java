package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.map.RelationMapItem;
import com.telnero.ecard.model.message.netservice.oracloud.bean.response.GetRelationMapResponeBean;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.provider.EcardDatabaseHelper;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Contact cards through CardModel, ContactCardsCache and ContactCardsModel as the card screens call them. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static ContactCardsModel.ContactCardAddCallback into(final Object[] box) {
        return new ContactCardsModel.ContactCardAddCallback() {
            public void onSuccess(CardInfo data, int sendstatus) {
                box[0] = "sent " + sendstatus;
            }

            public void onFailure(int statusCode, CardInfo localData) {
                box[0] = "refused " + statusCode;
            }
        };
    }

    @Test
    public void aCardIsSavedFoundSearchedAndDeletedInTheUsersDatabase() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        Context ctx = RuntimeEnvironment.getApplication();
        CardModel model = new CardModel(ctx);
        CardInfo card = new CardInfo();
        card.setName("Carol Chen");
        card.setMobile("13512345678");
        card.setUuid(UUID.randomUUID().toString()); // as ImportContactListActivity makes a new card
        model.saveCard(card, true);
        assertEquals("Carol Chen", model.getCard(card.getLocalId()).getName());

        // the DAOs (user name) and the providers (client id) name the same per-user database
        String dbName = EcardDatabaseHelper.buildDatabaseName(LoginDataReader.loadLoginData(ctx).getClientId());
        assertTrue(ctx.getDatabasePath(dbName).exists());

        ContactCardsCache.getInstance().init(ctx); // loads on its own thread; a saved card reaches it by its CardEvent
        Accounts.until(phone, 20, () -> ContactCardsCache.getInstance().searchCards("carol chen").size() > 0);
        List<CardInfo> found = ContactCardsCache.getInstance().searchCards("carol chen");
        assertEquals(1, found.size());
        assertEquals(card.getLocalId(), found.get(0).getLocalId());

        model.markDeleted(card.getLocalId(), false);
        assertEquals(3, model.getCard(card.getLocalId()).getState());
    }

    @Test
    public void aFriendRequestGoesToTheOtherAccountAndAnUnknownOneIsRefused() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        JSONObject bob = Accounts.otherAccount(Accounts.newMobile());
        ContactCardsModel contacts = new ContactCardsModel(RuntimeEnvironment.getApplication());
        CardInfo card = new CardInfo();
        card.setName("Bob");
        card.setTitle(bob.getString("clientid")); // the client id of a card's owner
        Object[] box = new Object[1];
        contacts.addFriend(card, null, null, into(box));
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals("sent 1", box[0]);
        JSONObject pending = Accounts.http("POST", "/accountbiz/pushmessage", bob.getString("accesstoken"),
                "act=getpushmessage&isread=0");
        assertEquals(201, pending.getJSONObject("body").getJSONArray("list").getJSONObject(0).getInt("type"));

        CardInfo nobody = new CardInfo();
        nobody.setName("Nobody");
        nobody.setTitle("no-such-client");
        box[0] = null;
        contacts.addFriend(nobody, null, null, into(box));
        Accounts.until(phone, 20, () -> box[0] != null);
        assertEquals("refused 999020", box[0]);
    }

    @Test
    public void aCardWithAPlaceBecomesARelationMapItem() {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        Context ctx = RuntimeEnvironment.getApplication();
        CardInfo card = new CardInfo();
        card.setName("Dan");
        Company company = new Company();
        company.setNames(new ArrayList<>(Arrays.asList(new CardItem("name", "Harbour Office"))));
        card.setCompanies(new ArrayList<>(Arrays.asList(company)));
        card.setGroupName("31.23");  // latitude column
        card.setZipCode("121.47");   // longitude column
        card.setUuid(UUID.randomUUID().toString());
        new CardModel(ctx).saveCard(card, true);
        ContactCardsCache.getInstance().init(ctx);
        Accounts.until(phone, 20, () -> new ContactCardsModel(ctx).getRelationMaps().size() > 0);

        List<GetRelationMapResponeBean.RelationMapBean> beans = new ContactCardsModel(ctx).getRelationMaps();
        assertEquals(1, beans.size());
        assertEquals("Harbour Office", beans.get(0).getAddress());
        RelationMapItem item = new RelationMapItem(beans.get(0));
        assertEquals(31.23, item.getPosition().latitude, 1e-9);
        assertEquals(121.47, item.getPosition().longitude, 1e-9);
    }

    @Test
    public void aTwoSidedCardWithoutDepartmentIsEdited() {
        Accounts.registerToMain(Accounts.newMobile());
        CardModel model = new CardModel(RuntimeEnvironment.getApplication());
        CardInfo card = new CardInfo();
        card.setName("Erin Wu");
        card.setUuid(UUID.randomUUID().toString());
        CardInfo back = new CardInfo();
        back.setName("Erin Wu (back)");
        back.setUuid(UUID.randomUUID().toString());
        card.setLinkedCard(back); // a card scanned on both sides
        model.saveCard(card, true);

        CardInfo stored = model.getCard(card.getLocalId());
        stored.setName("Erin Wu-Li");
        model.updateCard(stored, true, false); // the editor saves the new name
        assertEquals("Erin Wu-Li", model.getCard(card.getLocalId()).getName());
    }
}
