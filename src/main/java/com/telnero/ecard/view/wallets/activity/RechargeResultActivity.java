/*
 * Shows a recharge receipt. The amount, goods, payment method, order number and status come from
 * the launching intent's extras, and the time shown is when the screen opens. The screen also
 * reports page start and end to the analytics SDK.
 */
package com.telnero.ecard.view.wallets.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.telnero.ecard.R;
import com.telnero.ecard.databinding.RechargeResultBinding;
import com.telnero.ecard.framework.base.activity.BaseBindingActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RechargeResultActivity extends BaseBindingActivity {

    private RechargeResultBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        // Relies on setupView having assigned binding before this line runs.
        binding.setAmountText(bundle.getString("PAYMENT"));
        binding.setRechargeText(bundle.getString("GOODS"));
        // The time is the moment the screen is shown, formatted year/month/day with a 24-hour
        // clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
        String date = format.format(new Date(System.currentTimeMillis()));
        binding.setTimeText(date);
        binding.setMethodText(bundle.getString("PAYMENTTYPE"));
        binding.setOrderNumber(bundle.getString("TRADEORDER"));
        // The status line is filled from the MERCHANTORDER extra.
        binding.setStatusText(bundle.getString("MERCHANTORDER"));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void setupView() {
        // Inflates the layout through data binding; the receipt fields set in onCreate go into
        // this binding.
        binding = (RechargeResultBinding) DataBindingUtil.setContentView(this, R.layout.activity_recharge_result);
        binding.titleBar.setTitleText(getString(R.string.vip_renewal));
        binding.titleBar.setLeftImage(R.drawable.ic_back);
        binding.titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RechargeResultActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 统计页面
        MobclickAgent.onPageStart("MB04");
        // 统计时长
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 统计页面
        MobclickAgent.onPageEnd("MB04");
        // 统计时长
        MobclickAgent.onPause(this);
    }
}
