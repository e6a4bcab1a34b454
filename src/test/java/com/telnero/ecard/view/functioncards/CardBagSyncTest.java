package com.telnero.ecard.view.functioncards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.unionpay.tsmservice.model.FunctionCardModel;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card bag sync: a card added to my bag on another phone (one without expiry) is in my card bag after I log in here;
 * once the other phone deletes it, the next login's sync takes it out of the bag.
 */
@RunWith(RobolectricTestRunner.class)
public class CardBagSyncTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static FunctionCardBean inBag(AppDriver phone, String name) {
        List<FunctionCardBean> cards = new FunctionCardModel(phone.top()).getAllFunctionCards();
        for (FunctionCardBean c : cards) if (name.equals(c.getCardname())) return c;
        return null;
    }

    @Test
    public void cardsAddedAndDeletedElsewhereFollowOnLogin() throws Exception {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.register(mobile, "Sync");
        JSONObject added = Accounts.http("POST", "/cardpackage/funccard/add", Accounts.otherPhone(mobile),
                "module=17&cardname=Gym+Card&cardno=556677&localcardid=other-1&cardcreatedmode=2").getJSONObject("body"); // no expiry: no validdate
        JSONObject bank = Accounts.http("POST", "/cardpackage/funccard/add", Accounts.otherPhone(mobile),
                "module=2&cardname=Bank+Card&cardno=6225880000000001&localcardid=other-2&cardcreatedmode=2").getJSONObject("body");

        AppDriver again = Accounts.login(mobile);
        Accounts.until(again, 20, () -> inBag(again, "Gym Card") != null);
        again.top().startActivity(new Intent(again.top(), FunctionCardsActivity.class));
        again.waitSeconds(2);
        assertNull(again.find("iv_add_card")); // the bag is not empty
        assertTrue(AppDriver.texts(again.find("stackview_main")).contains("Gym Card\n556677|")); // no picture: its name and number show
        assertEquals("556677", inBag(again, "Gym Card").getCardno());
        // the bank cards' section title is below the gym card, not drawn over it
        android.view.ViewGroup column = (android.view.ViewGroup) ((android.view.ViewGroup) again.find("stackview_main")).getChildAt(0);
        assertEquals(4, column.getChildCount()); // membership title, gym card, bank title, bank card
        assertTrue(column.getChildAt(2).getTop() >= column.getChildAt(1).getBottom());

        Accounts.http("POST", "/cardpackage/funccard/delete", Accounts.otherPhone(mobile), "cardid=" + added.getString("cardid"));
        Accounts.http("POST", "/cardpackage/funccard/delete", Accounts.otherPhone(mobile), "cardid=" + bank.getString("cardid"));
        AppDriver third = Accounts.login(mobile);
        Accounts.until(third, 20, () -> inBag(third, "Gym Card") == null);
        assertNull(inBag(third, "Gym Card"));
        third.top().startActivity(new Intent(third.top(), FunctionCardsActivity.class));
        third.waitSeconds(2);
        assertNotNull(third.find("iv_add_card"));
    }
}
