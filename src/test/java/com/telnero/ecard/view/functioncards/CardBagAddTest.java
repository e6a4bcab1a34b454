package com.telnero.ecard.view.functioncards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import com.telnero.ecard.R;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.functioncards.activity.HotelAndAirTravelEditActivity;
import com.telnero.ecard.view.functioncards.activity.MembershipCardShowActivity;
import com.telnero.ecard.view.functioncards.activity.SearchCardTemplateActivity;
import com.telnero.ecard.view.functioncards.activity.TemplateCardTypeChoiceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card bag: the empty bag offers to add a card; the add chooser leads to the membership templates; a card
 * imported by category (as the card camera's import button does) is named, numbered, saved to the server and shown,
 * then renamed and deleted from its card screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CardBagAddTest {
    private static final String MOBILE = "13800138501";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    @Test
    public void addAMembershipCardToTheBag() throws Exception {
        AppDriver phone = Accounts.register(MOBILE, "Bag");
        phone.top().startActivity(new Intent(phone.top(), FunctionCardsActivity.class));
        Accounts.until(phone, 20, () -> phone.find("iv_add_card") != null); // the bag as the server holds it: empty
        assertNotNull(phone.find("iv_add_card"));
        phone.click("iv_add").click("tv_vip");
        Accounts.until(phone, 20, () -> phone.top() instanceof SearchCardTemplateActivity);
        assertEquals(SearchCardTemplateActivity.class, phone.top().getClass());

        phone.top().startActivity(new Intent(phone.top(), TemplateCardTypeChoiceActivity.class));
        phone.waitSeconds(1).click("cb_shopping").click("tv_next");
        Accounts.until(phone, 20, () -> phone.top() instanceof HotelAndAirTravelEditActivity);
        assertEquals(HotelAndAirTravelEditActivity.class, phone.top().getClass());
        phone.type("et_card_name_for_hotel", "Coffee Club").type("et_card_number_for_hotel", "12345678");
        ((View) phone.find(phone.top().getString(R.string.finish)).getParent()).performClick(); // the title bar's right slot
        Accounts.until(phone, 20, () -> phone.top() instanceof MembershipCardShowActivity); // saved: the editor closes and shows it
        assertEquals(MembershipCardShowActivity.class, phone.top().getClass());
        JSONObject bag = Accounts.server(MOBILE, "/cardpackage/funccard/get", "");
        assertEquals(1, bag.getInt("numfound"));
        assertEquals("Coffee Club", bag.getJSONArray("lists").getJSONObject(0).getString("cardname"));

        // more -> edit: the new name is shown and goes to the server
        phone.find("title_bar").findViewById(R.id.title_right_layout_1).performClick();
        phone.waitSeconds(0.5).click("card_list_menu_edit");
        Accounts.until(phone, 10, () -> phone.top() instanceof HotelAndAirTravelEditActivity);
        phone.type("et_card_name_for_hotel", "Tea Club");
        ((View) phone.find(phone.top().getString(R.string.finish)).getParent()).performClick();
        Accounts.until(phone, 20, () -> phone.top() instanceof MembershipCardShowActivity);
        assertEquals("Tea Club", ((TextView) phone.find("tv_content_card_name")).getText().toString());
        assertEquals("Tea Club", Accounts.server(MOBILE, "/cardpackage/funccard/get", "").getJSONArray("lists").getJSONObject(0).getString("cardname"));

        // more -> delete -> OK: the server no longer holds it
        phone.find("title_bar").findViewById(R.id.title_right_layout_1).performClick();
        phone.waitSeconds(0.5).click("card_list_menu_delete_card").click("btn_positive");
        Accounts.until(phone, 20, () -> !(phone.top() instanceof MembershipCardShowActivity));
        assertEquals(0, Accounts.server(MOBILE, "/cardpackage/funccard/get", "").getInt("numfound"));
    }
}
