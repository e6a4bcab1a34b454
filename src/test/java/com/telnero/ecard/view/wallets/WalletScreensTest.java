package com.telnero.ecard.view.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import com.telnero.ecard.R;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.wallets.activity.AccountBindingActivity;
import com.telnero.ecard.view.wallets.activity.ConsumptionRecordActivity;
import com.telnero.ecard.view.wallets.activity.ConvertCodeActivity;
import com.telnero.ecard.view.wallets.activity.InVoiceActivity;
import com.telnero.ecard.view.wallets.activity.RefundActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * Wallet screens: a payment account is bound and then shows as bound and locked; a tapped purchase record (VIP page
 * -> Records) asks for its order's refund, which needs ten characters and sends its reason for the order; the code screen refuses a code the server doesn't know; the records'
 * menu opens the invoice rules page from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {
    private static final String MOBILE = Accounts.newMobile();

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
        StubServer.addProduct("1 month VIP 30", "30", 1, 1);
    }

    private static AppDriver open(AppDriver phone, Intent intent) {
        phone.top().startActivity(intent);
        return phone.waitSeconds(2);
    }

    /** The user opens the binding screen while the server holds the given account as bound: it shows it locked. */
    private static AppDriver bindingScreenOf(String account) throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        Accounts.serverGet("/account/apistore/paybinding", "bindaccount=" + account + "&type=1");
        open(phone, new Intent(phone.top(), AccountBindingActivity.class));
        Accounts.until(phone, 10, () -> phone.find("et_pay_account") != null && !phone.find("et_pay_account").isEnabled());
        return phone;
    }

    @Test
    public void aBoundPaymentAccountShowsBoundAndLocked() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        open(phone, new Intent(phone.top(), AccountBindingActivity.class));
        Accounts.until(phone, 10, () -> phone.find("et_pay_account") != null);
        assertEquals(phone.top().getString(R.string.wallet_binding), ((TextView) phone.find("wallet_unbinding")).getText().toString());
        phone.type("et_pay_account", "pay@example.org").type("et_pay_name", "Bind Tester").click("relat_convert");
        Accounts.until(phone, 10, () -> {
            try {
                return "pay@example.org".equals(Accounts.serverGet("/account/apistore/paybinding", null).getJSONObject("body").getString("bindaccount"));
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(phone.top() instanceof AccountBindingActivity);

        open(phone, new Intent(phone.top(), AccountBindingActivity.class));
        Accounts.until(phone, 10, () -> !phone.find("et_pay_account").isEnabled());
        assertEquals(phone.top().getString(R.string.wallet_unbinding), ((TextView) phone.find("wallet_unbinding")).getText().toString());
        assertFalse(phone.find("et_pay_account").isEnabled());
        assertFalse(phone.find("et_pay_name").isEnabled());
    }

    @Test
    public void anUnbindLeavesTheAccountUnbound() throws Exception {
        AppDriver phone = bindingScreenOf("mine@example.org");
        phone.click("relat_convert").waitSeconds(2);
        assertFalse(phone.top() instanceof AccountBindingActivity);
        assertEquals("", Accounts.serverGet("/account/apistore/paybinding", null).getJSONObject("body").optString("bindaccount"));
    }

    @Test
    public void aRefusedUnbindIsToldToTheUser() throws Exception {
        AppDriver phone = bindingScreenOf("old@example.org");
        // meanwhile another phone binds another account: the server refuses to unbind the old one
        Accounts.serverGet("/account/apistore/paybinding", "bindaccount=new@example.org&type=1");
        String failed = phone.top().getString(R.string.faq_fail_tips);
        phone.click("relat_convert");
        Accounts.until(phone, 10, () -> failed.equals(AppDriver.toast()));
        assertEquals(failed, AppDriver.toast());
    }

    @Test
    public void aRefundNeedsTenCharactersAndSendsItsReason() throws Exception {
        // Me -> VIP: a month paid with Alipay makes an order that stays unpaid
        AppDriver phone = Accounts.enter(MOBILE).click("home_myself").click("myself_vip");
        Accounts.until(phone, 20, () -> phone.find("1 month VIP 30") != null); // the server's rules
        phone.click("recharge_button");
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        Accounts.until(phone, 20, () -> {
            try {
                return Accounts.serverGet("/account/order/consumelist", null).getJSONObject("body").getInt("numfound") > 0;
            } catch (Exception e) {
                return false;
            }
        });
        String order = Accounts.serverGet("/account/order/consumelist", null).getJSONObject("body").getJSONArray("list").getJSONObject(0).getString("orderid");
        // its records list the order; a tap on it asks for its refund
        phone.click(phone.top().getString(R.string.record_title));
        String row = phone.top().getString(R.string.buy_records_id, order);
        Accounts.until(phone, 20, () -> phone.find(row) != null);
        phone.click(row);
        Accounts.until(phone, 10, () -> phone.top() instanceof RefundActivity);
        assertEquals(RefundActivity.class, phone.top().getClass());
        phone.type("et_desc", "too short");
        assertFalse(phone.find("btn_refund_money").isEnabled());
        phone.type("et_desc", "charged twice for one month");
        assertTrue(phone.find("btn_refund_money").isEnabled());
        phone.click("btn_refund_money");
        assertFalse(phone.top() instanceof RefundActivity);
        Accounts.until(phone, 10, () -> {
            try {
                return Accounts.serverGet("/account/order/consumelist", null).toString().contains("charged twice");
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject o = Accounts.serverGet("/account/order/consumelist", null).getJSONObject("body").getJSONArray("list").getJSONObject(0);
        assertEquals("charged twice for one month", o.getString("reason"));
    }

    @Test
    public void aRedeemCodeTheServerDoesNotKnowIsRefusedOnTheCodeScreen() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        open(phone, new Intent(phone.top(), ConvertCodeActivity.class));
        phone.type("et_convert_code", "NOSUCHCODE").click("relat_convert");
        Accounts.until(phone, 10, () -> phone.top().getString(R.string.convert_code_999001).equals(AppDriver.toast()));
        assertEquals(phone.top().getString(R.string.convert_code_999001), AppDriver.toast());
    }

    @Test
    public void theRecordsMenuOpensTheInvoiceRules() throws Exception {
        AppDriver phone = Accounts.enter(MOBILE);
        open(phone, new Intent(phone.top(), ConsumptionRecordActivity.class));
        phone.find("title_bar").findViewById(R.id.title_right_layout_1).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_bills).performClick();
        phone.waitSeconds(2);
        assertEquals(InVoiceActivity.class, phone.top().getClass());
        WebView page = phone.top().findViewById(R.id.webView_invoice);
        assertEquals(System.getProperty("ecard.server") + "/h5/imora/invoiceRule.html", shadowOf(page).getLastLoadedUrl());
    }
}
