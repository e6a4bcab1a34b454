package com.telnero.ecard.view.wallets.pay;

import android.app.Activity;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

/**
 * Alipay payment of a created order. The Alipay SDK is not part of this build (not served), so
 * no payment can be made here: the order stays unpaid, no pay result is posted, and the user is
 * told so.
 */
public class AlipayPayer {

    private static final String TAG = "AlipayPayer";
    private final Activity activity;

    public AlipayPayer(Activity activity) {
        this.activity = activity;
    }

    public void pay(String orderId, String notifyUrl, String timestamp, String sign, String title, double price) {
        Logger.info(TAG, "order " + orderId + " left unpaid: Alipay is not available");
        Toast.makeText(activity, R.string.wallet_pay_unavailable, Toast.LENGTH_LONG).show();
    }
}
