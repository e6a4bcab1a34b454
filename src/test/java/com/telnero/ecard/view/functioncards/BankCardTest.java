package com.telnero.ecard.view.functioncards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import com.telnero.ecard.R;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.functioncards.activity.BankBillActivity;
import com.telnero.ecard.view.functioncards.activity.BankCardActivity;
import com.telnero.ecard.view.functioncards.activity.BankDetailActivity;
import com.telnero.ecard.view.functioncards.activity.BankTemplateActivity;
import com.telnero.ecard.view.functioncards.activity.CardBagFullScreenActivity;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import server.StubServer;

/**
 * Bank cards: card bag -> add -> bank card; card.io reads the number, the card is named, saved to the server and
 * shown in its detail, in the bag (on the default bank template's face) and full screen; from the detail it is edited, its bill mailbox added (only for a bank the bill
 * service reads) and it is deleted on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest {
    private static final String NUMBER = "6225880123456789";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
        StubServer.addBank("Some Bank", "95501", "", "1", "1");
    }

    private static JSONObject bag(String mobile) throws Exception {
        return Accounts.server(mobile, "/cardpackage/funccard/get", "");
    }

    @Test
    public void scanNameSaveEditAndDeleteABankCard() throws Exception {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.register(mobile, "Bank");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.top().startActivity(new Intent(phone.top(), FunctionCardsActivity.class));
        phone.waitSeconds(2).click("iv_add").click("tv_bank").waitSeconds(1);
        Activity bank = phone.top();
        assertEquals(BankCardActivity.class, bank.getClass());

        // the scan button opens card.io, which hands back the card it read
        bank.findViewById(R.id.bank_card_scan).performClick();
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        CreditCard card = new CreditCard(NUMBER, 12, 2030, "123", null, null);
        shadowOf(bank).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
        assertEquals("6225 8801 2345 6789", ((TextView) phone.find("bank_card_no")).getText().toString());

        phone.click("bank_next");
        Accounts.until(phone, 20, () -> phone.top() instanceof BankTemplateActivity);
        assertEquals(BankTemplateActivity.class, phone.top().getClass());
        assertEquals("6225 8801 2345 6789", ((TextView) phone.find("bank_no")).getText().toString());
        phone.type("bank_name", "My Bank");
        ((View) phone.find(phone.top().getString(R.string.finish)).getParent()).performClick(); // the title bar's right slot
        Accounts.until(phone, 20, () -> phone.top() instanceof BankDetailActivity);
        assertEquals(BankDetailActivity.class, phone.top().getClass());
        assertEquals("My Bank", ((TextView) phone.find("bank_name")).getText().toString());
        JSONObject saved = bag(mobile).getJSONArray("lists").getJSONObject(0);
        assertEquals(NUMBER, saved.getString("cardno"));
        assertEquals("My Bank", saved.getString("cardname"));
        assertEquals("-1", saved.getString("validdate")); // no expiry date chosen

        // typed without the bank's template: back in the bag, the card shows the default bank template's face
        phone.back();
        Accounts.until(phone, 10, () -> ((ImageView) phone.find("roundcornerimage_bg")).getDrawable() instanceof TransitionDrawable);
        assertTrue(((ImageView) phone.find("roundcornerimage_bg")).getDrawable() instanceof TransitionDrawable); // the picture fades in over the grey placeholder
        assertEquals("My Bank", ((TextView) phone.find("bag_card_label")).getText().toString());
        phone.click("roundcornerimage_bg");
        Accounts.until(phone, 10, () -> phone.top() instanceof BankDetailActivity);

        // a tap on the card shows it full screen, front and back
        ((ViewGroup) phone.find("view_pager")).getChildAt(0).performClick();
        phone.waitSeconds(1);
        assertEquals(CardBagFullScreenActivity.class, phone.top().getClass());
        assertEquals(2, ((ViewPager) phone.find("card_view_pager")).getAdapter().getCount());
        phone.back();
        assertEquals(BankDetailActivity.class, phone.top().getClass());

        // more -> edit: a new name goes to the server
        ((View) phone.find("title_bar")).findViewById(R.id.title_right_layout_1).performClick();
        phone.waitSeconds(0.5).click("card_list_menu_edit");
        Accounts.until(phone, 10, () -> phone.top() instanceof BankTemplateActivity);
        phone.type("bank_name", "Other Bank");
        ((View) phone.find(phone.top().getString(R.string.finish)).getParent()).performClick();
        Accounts.until(phone, 20, () -> phone.top() instanceof BankDetailActivity);
        assertEquals("Other Bank", bag(mobile).getJSONArray("lists").getJSONObject(0).getString("cardname"));

        // bill: a bank the bill service doesn't read is refused; for one it reads, the mailbox goes onto the card
        phone.click("bank_bill").waitSeconds(1);
        assertEquals(BankBillActivity.class, phone.top().getClass());
        phone.type("bank_name", "me@example.org").type("bank_word", "mailpass").click("check_protocol").click("bank_bill");
        Accounts.until(phone, 10, () -> phone.top().getString(R.string.bank_card_bank_not_support).equals(AppDriver.toast()));
        assertEquals(BankBillActivity.class, phone.top().getClass());
        StubServer.addBank("Other Bank", "95500", "", "1", "1");
        phone.click("bank_bill");
        Accounts.until(phone, 20, () -> phone.top() instanceof BankDetailActivity);
        assertEquals(phone.top().getString(R.string.bank_card_re_bill), ((TextView) phone.find("bank_bill")).getText().toString());
        assertEquals("me@example.org", bag(mobile).getJSONArray("lists").getJSONObject(0).getString("email"));

        // more -> delete -> OK: the server no longer holds it
        ((View) phone.find("title_bar")).findViewById(R.id.title_right_layout_1).performClick();
        phone.waitSeconds(0.5).click("card_list_menu_delete_card").click("btn_positive");
        Accounts.until(phone, 20, () -> !(phone.top() instanceof BankDetailActivity));
        assertEquals(0, bag(mobile).getInt("numfound"));
    }
}
