package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.model.card2.CardExtras;
import com.telnero.ecard.model.card2.RechargeRule;
import com.telnero.ecard.model.wallet.WalletModel;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.wallets.activity.WalletActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.StubServer;

/** Wallet and VIP through WalletModel as WalletActivity (reached from the Me tab) and CardcaseFragment call it. */
@RunWith(RobolectricTestRunner.class)
public class WalletVipTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
        StubServer.addProduct("One year", "30", 1, 365);
    }

    private static WalletModel.DataCallback into(final Object[] box) {
        return new WalletModel.DataCallback() {
            public void onDataLoaded(Object data) {
                box[0] = data;
            }

            public void onDataFailed() {
                box[0] = "failed";
            }
        };
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rulesAndVipReachTheViewsAndAnOrderStaysUnpaid() {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.registerToMain(mobile);
        // a new account reaches the VIP page from the Me tab
        phone.click("home_myself").click("myself_vip");
        assertEquals(WalletActivity.class, phone.top().getClass());
        Context ctx = RuntimeEnvironment.getApplication();
        String token = TokenServiceManager.getAccessToken();
        WalletModel wallet = new WalletModel(ctx);

        Object[] box = new Object[1];
        wallet.loadRechargeRules(token, into(box), false);
        Accounts.until(phone, 20, () -> box[0] != null);
        List<RechargeRule> rules = (List<RechargeRule>) box[0];
        assertEquals(1, rules.size());
        assertEquals("One year", rules.get(0).getTitle());
        assertEquals(30.0, rules.get(0).getPrice(), 0.001);

        long until = (System.currentTimeMillis() / 1000 + 10 * 86400) * 1000;
        StubServer.setVip(mobile, until, 800);
        Object[] info = new Object[1];
        wallet.loadAccountInfo("", "", token, into(info));
        Accounts.until(phone, 20, () -> info[0] != null);
        CardExtras vip = (CardExtras) info[0];
        assertEquals("10", vip.getTitle());                              // days left, as WalletActivity reads them
        assertEquals(String.valueOf(until / 1000), vip.getCompany());   // expiry in seconds, as WalletActivity reads it

        String[] order = new String[1];
        wallet.createAlipayOrder(token, rules.get(0), "1", "{}", "One year", new WalletModel.OrderCallback() {
            public void onOrderCreated(String orderId, String notifyUrl, String timestamp, String sign) {
                order[0] = orderId;
            }

            public void onOrderFailed(int code, Throwable t) {
                order[0] = "failed";
            }
        }, false);
        Accounts.until(phone, 20, () -> order[0] != null);
        assertNotNull(order[0]);
        Object[] trade = new Object[1];
        wallet.fetchAlipayTradeNo(token, order[0], new WalletModel.TradeCallback() {
            public void onTradeLoaded(Object data) {
                trade[0] = data;
            }

            public void onTradeFailed() {
                trade[0] = "failed";
            }
        }, false);
        Accounts.until(phone, 20, () -> trade[0] != null);
        assertEquals("", trade[0]); // no trade number: the order is not paid
    }
}
