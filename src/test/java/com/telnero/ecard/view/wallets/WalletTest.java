package com.telnero.ecard.view.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import com.telnero.ecard.R;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.view.wallets.activity.ConsumptionRecordActivity;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * Wallet and VIP: the VIP screen shows the server's recharge rules; paying a month with Alipay makes an order
 * that stays unpaid, and the app says so; WeChat Pay (no WeChat here) says so and makes no order; the records
 * list the order as not paid; a redeem code the server does not know is refused.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalletTest {
    private static final String MOBILE = "13800138301";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
        StubServer.addProduct("1 month VIP 30", "30", 1, 1);
        StubServer.addProduct("3 months VIP 80", "80", 1, 3);
        StubServer.addProduct("1 year VIP 300", "300", 1, 12);
    }

    private static AppDriver openWallet(AppDriver phone) {
        return phone.click("home_myself").click("myself_vip").waitSeconds(3); // the Me tab's VIP row
    }

    private static void pay(AppDriver phone, int entry) {
        ShadowToast.reset();
        phone.click("recharge_button");
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(entry).performClick();
        Accounts.until(phone, 20, () -> AppDriver.toast() != null); // the app says how the payment went
    }

    @Test
    public void a_rulesShownAlipayOrderStaysUnpaidWechatMakesNone() throws Exception {
        AppDriver phone = openWallet(Accounts.register(MOBILE, "Vip"));
        Accounts.until(phone, 20, () -> phone.find("recharge_year") != null // the server's rules
                && "1 year VIP 300".equals(((RadioButton) phone.find("recharge_year")).getText().toString()));
        assertEquals("1 month VIP 30", ((RadioButton) phone.find("recharge_month")).getText().toString());
        assertEquals("1 year VIP 300", ((RadioButton) phone.find("recharge_year")).getText().toString());

        String unavailable = phone.top().getString(R.string.wallet_pay_unavailable);
        pay(phone, 1);
        assertEquals(unavailable, AppDriver.toast());
        ShadowToast.reset();
        pay(phone, 0);
        assertEquals(unavailable, AppDriver.toast());

        JSONObject orders = Accounts.server(MOBILE, "/account/order/consumelist", "");
        assertEquals(1, orders.getInt("numfound"));
        assertEquals("unpaid", orders.getJSONArray("list").getJSONObject(0).getString("state"));

        ((View) phone.find(phone.top().getString(R.string.record_title)).getParent()).performClick(); // the title bar's right slot
        Accounts.until(phone, 20, () -> { // the records arrive from the server
            ListView list = phone.top().findViewById(R.id.Consumption);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
        });
        assertEquals(ConsumptionRecordActivity.class, phone.top().getClass());
        ListView records = phone.top().findViewById(R.id.Consumption);
        View row = records.getAdapter().getView(records.getHeaderViewsCount(), null, records);
        assertEquals(phone.top().getString(R.string.buy_records_notpaid), ((TextView) row.findViewById(R.id.order_status)).getText().toString());
    }

    @Test
    public void b_aRedeemCodeTheServerDoesNotKnowIsRefused() {
        AppDriver phone = openWallet(Accounts.login(MOBILE));
        phone.click("convert_code").type("edittext", "NOSUCHCODE").click("button_positive");
        Accounts.until(phone, 20, () -> phone.top().getString(R.string.convert_code_999001).equals(AppDriver.toast()));
        assertEquals(phone.top().getString(R.string.convert_code_999001), AppDriver.toast());
    }

    @Test
    public void c_recordsMissedWithoutNetworkLoadOnAPullUp() throws Exception {
        AppDriver phone = Accounts.login(MOBILE);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // no network as the records open
        phone.top().startActivity(new Intent(phone.top(), ConsumptionRecordActivity.class));
        phone.waitSeconds(2);
        shadowOf(cm).setActiveNetworkInfo(network);
        String order = Accounts.server(MOBILE, "/account/order/consumelist", "").getJSONArray("list").getJSONObject(0).getString("orderid");
        String row = phone.top().getString(R.string.buy_records_id, order);
        phone.swipe("Consumption", -300);
        Accounts.until(phone, 10, () -> phone.find(row) != null);
        assertEquals(ConsumptionRecordActivity.class, phone.top().getClass());
        assertTrue(phone.find(row) != null);
    }
}
