package com.telnero.ecard.view.functioncards;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import com.telnero.ecard.R;
import com.telnero.ecard.model.functioncards.bean.WalletTemplateBean;
import com.telnero.ecard.model.functioncards.FunctionCardsModel;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.functioncards.activity.FunctionAuthenticationActivity;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.functioncards.activity.HotelAndAirTravelEditActivity;
import com.telnero.ecard.view.functioncards.activity.MembershipCardShowActivity;
import com.telnero.ecard.view.functioncards.activity.SearchCardTemplateActivity;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * Membership card from a merchant's template: card bag -> add -> membership; typing part of the merchant's name
 * offers its template, which is chosen, numbered and saved to the server as a card of that template; a merchant with a
 * card cloud then asks for the member account, refuses a wrong password and certifies the card with the right one.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTemplateSearchTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        StubServer.addCardTemplate("Coffee House", 17, "", picture.toByteArray(), picture.toByteArray());
        StubServer.addCardTemplate("Grand Hotel", 4, "", picture.toByteArray(), picture.toByteArray());
        StubServer.addCardTemplate("Book Club", 19, "{\"company_id\":\"C100\",\"name\":\"Book Club\"}", picture.toByteArray(), picture.toByteArray());
        StubServer.addCloudMember("C100", "reader", "pages");
    }

    /** Card bag -> add -> membership, search by words of the merchant's name, choose its template, number it, finish. */
    private static String cardFromTemplate(AppDriver phone, String words, String name, String number) throws Exception {
        phone.top().startActivity(new Intent(phone.top(), FunctionCardsActivity.class));
        phone.waitSeconds(2).click("iv_add").click("tv_vip").waitSeconds(2);
        assertEquals(SearchCardTemplateActivity.class, phone.top().getClass());

        phone.type("card_search_edit", words);
        Accounts.until(phone, 10, () -> phone.find(name) != null);
        ListView list = (ListView) phone.find("hotword_listview");
        assertEquals(1, list.getAdapter().getCount()); // only the merchant's template, no other's
        list.performItemClick(list.getChildAt(0), 0, 0);
        RecyclerView templates = (RecyclerView) phone.top().findViewById(R.id.stackcardlist);
        Accounts.until(phone, 10, () -> templates.getAdapter() != null && templates.getChildCount() > 0);
        templates.getChildAt(0).performClick();
        Accounts.until(phone, 20, () -> phone.top() instanceof HotelAndAirTravelEditActivity);
        assertEquals(HotelAndAirTravelEditActivity.class, phone.top().getClass());

        String id = Accounts.serverGet("/admin/orange/getmembershipcard", "q=" + words).getJSONObject("body").getJSONArray("list").getJSONObject(0).getString("id");
        Accounts.until(phone, 20, () -> { // the template's pictures download
            WalletTemplateBean t = FunctionCardsModel.getWalletTemplate(phone.top(), id);
            return t != null && !TextUtils.isEmpty(t.getLocalPatha());
        });
        phone.type("et_card_number_for_hotel", number);
        phone.find("title_bar").findViewById(R.id.title_right_layout_1).performClick(); // finish (link, for a card cloud's card)
        return id;
    }

    @Test
    public void aCardMadeFromTheMerchantsTemplate() throws Exception {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.register(mobile, "Member");
        String id = cardFromTemplate(phone, "Coffee", "Coffee House", "88776655");
        Accounts.until(phone, 20, () -> phone.top() instanceof MembershipCardShowActivity);
        assertEquals(MembershipCardShowActivity.class, phone.top().getClass());
        JSONObject card = Accounts.server(mobile, "/cardpackage/funccard/get", "").getJSONArray("lists").getJSONObject(0);
        assertEquals("Coffee House", card.getString("cardname"));
        assertEquals("88776655", card.getString("cardno").replace(" ", ""));
        assertEquals(id, card.getString("tempid"));
    }

    @Test
    public void aMerchantsCardIsAuthenticatedWithItsMemberAccountOnly() throws Exception {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.register(mobile, "Reader");
        cardFromTemplate(phone, "Book", "Book Club", "12121212");
        Accounts.until(phone, 20, () -> phone.top() instanceof FunctionAuthenticationActivity);
        assertEquals(FunctionAuthenticationActivity.class, phone.top().getClass());

        phone.type("et_card_name_for_hotel", "reader").type("et_card_number_for_hotel", "wrong").click("cb_agreement").click("tv_now");
        Accounts.until(phone, 10, () -> phone.top().getString(R.string.account_or_password_wrong).equals(AppDriver.toast()));
        assertEquals(phone.top().getString(R.string.account_or_password_wrong), AppDriver.toast());
        assertEquals(FunctionAuthenticationActivity.class, phone.top().getClass());

        phone.type("et_card_number_for_hotel", "pages").click("tv_now");
        Accounts.until(phone, 20, () -> phone.top() instanceof MembershipCardShowActivity);
        assertEquals(MembershipCardShowActivity.class, phone.top().getClass());
        JSONObject card = Accounts.server(mobile, "/cardpackage/funccard/get", "").getJSONArray("lists").getJSONObject(0);
        assertEquals("1", card.getString("certification"));
        assertEquals("reader", card.getString("username"));
    }

    @Test
    public void aSuggestedWordIsChosenAfterTheSearchIsCleared() throws Exception {
        AppDriver phone = Accounts.register(Accounts.newMobile(), "Seeker");
        phone.top().startActivity(new Intent(phone.top(), FunctionCardsActivity.class));
        phone.waitSeconds(2).click("iv_add").click("tv_vip").waitSeconds(2);
        phone.type("card_search_edit", "Coffee");
        Accounts.until(phone, 10, () -> phone.find("Coffee House") != null);
        phone.type("card_search_edit", "").waitSeconds(1); // the default words are offered again
        ListView list = (ListView) phone.find("hotword_listview");
        String word = ((TextView) list.getChildAt(0).findViewById(R.id.search_tip_textView)).getText().toString();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(word, ((TextView) phone.top().findViewById(R.id.card_search_edit)).getText().toString());
    }
}
