/*
 * Shows the user's remaining VIP days, sells VIP recharge plans paid through WeChat or Alipay, and
 * redeems convert codes. onCreate picks the token and client id, builds the views through
 * loadData, loads account info (from the network, or the cache when offline) and the price list,
 * and subscribes to ModelStatus events on RxBus. A recharge passes through checkedRadioId,
 * selectRechargeOption, the payment popup and then startWechatPay or startAlipay. When an order
 * fails, a retry is scheduled on the inherited handler. A later ModelStatus event looks up the
 * trade number for merchantOrderId and opens RechargeResultActivity.
 */
package com.telnero.ecard.view.wallets.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.BaseActivity;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.gridpager.AppInfo;
import com.telnero.ecard.framework.view.gridpager.AppMenuPopupWindow;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.wallet.WalletModel;
import com.telnero.ecard.model.card2.CardExtras;
import com.telnero.ecard.model.card2.RechargeRule;
import com.telnero.ecard.model.state.ModelStatus;
import com.telnero.ecard.view.settings.activity.OraSettingsH5Activity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.view.wallets.cache.WalletManager;
import com.telnero.ecard.view.wallets.pay.AlipayPayer;
import com.telnero.ecard.view.wallets.pay.WechatPayer;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the VIP state, lets the user recharge the VIP by wechat or alipay,
 * redeem a convert code and open the consumption record.
 */
public class WalletActivity extends BaseActivity {

    /**
     * Tag used for every Logger and Log call in this activity.
     */
    static final String TAG = "WalletActivity";

    private SimpleTitleBar titleBar = null;
    private TextView daysDescView;
    private TextView remainDayNumView;
    private TextView remainDateView;
    private LinearLayout remainDaysLayout;
    /**
     * Account client id from LoginModel. It is compared with the cached "clientid" so that cached
     * VIP data is only shown for the same account.
     */
    private String clientId;
    private WalletModel paymentService;
    /**
     * Cache holding "wallet" (CardExtras), "clientid", "overdays" and "data" (the Date of the last
     * successful fetch).
     */
    private WalletManager walletStore;
    /**
     * Taken from the "token" intent extra, or from TokenServiceManager when that extra is missing
     * or empty. It is passed to every WalletModel request and to the redeem call.
     */
    private String token;
    private Dialog loadingDialog;
    private RadioButton monthRadio;
    private RadioButton threeMonthRadio;
    private RadioButton yearRadio;
    /**
     * Id of the checked recharge radio. onCreate sets it to the month radio, and it is read by
     * startRechargeActivity and getSelectedGoodsName.
     */
    private int checkedRadioId;
    private OraDialog.Builder convertCodeDialog;
    private AppMenuPopupWindow menuPopup;
    /**
     * orderJson, payType and orderTitle are filled by selectRechargeOption. The popup refuses to
     * pay while any of them is null.
     */
    private String orderJson;
    private String payType;
    private String orderTitle;
    private List<AppInfo> menuItems = new ArrayList<>();
    /**
     * Rule chosen by selectRechargeOption. It supplies the order data, the price passed to Alipay
     * and the GOODS text on the result screen.
     */
    private RechargeRule selectedOption;
    /**
     * Empty until loadPriceList succeeds, so selectRechargeOption matches nothing before then.
     */
    private ArrayList<RechargeRule> rechargeOptions = new ArrayList<>();
    private Disposable resultSubscription;
    /**
     * Order id returned when an order is created. onPayResultEvent uses it to query the trade
     * number, and it is forwarded to the result screen.
     */
    private String merchantOrderId;
    /**
     * Price label built as the currency string followed by the rule price, sent as "PAYMENT" to
     * the result screen.
     */
    private String paymentTitle;

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    /**
     * Called for each ModelStatus posted on RxBus. Only visible statuses act: sort index 1 queries
     * the Alipay trade, 2 queries the WeChat trade, and any other index leaves the loading dialog
     * shown. A failed query only hides the loading dialog.
     */
    public void onPayResultEvent(ModelStatus status) {
        if (status != null && status.isVisible()) {
            showLoading();

            // alipay.
            if (1 == status.getSortIndex()) {
                // Relies on merchantOrderId set by the last order creation in startAlipay.
                paymentService.fetchAlipayTradeNo(token, merchantOrderId, new WalletModel.TradeCallback() {
                    @Override
                    public void onTradeLoaded(Object result) {
                        hideLoading();

                        // The result is cast to String and used as the trade number on the result
                        // screen.
                        showRechargeResult((String) result, getString(R.string.alipay_menu));
                    }

                    @Override
                    public void onTradeFailed() {
                        Logger.error(TAG, "getAlipayResult fail");
                        hideLoading();
                    }
                }, true);
            } else if (2 == status.getSortIndex()) {
                // Relies on merchantOrderId set by the last order creation in startWechatPay.
                paymentService.fetchWechatTradeNo(token, merchantOrderId, new WalletModel.TradeCallback() {
                    @Override
                    public void onTradeLoaded(Object result) {
                        hideLoading();

                        showRechargeResult((String) result, getString(R.string.wechat_pay_menu));
                    }

                    @Override
                    public void onTradeFailed() {
                        Logger.error(TAG, "getWechatResult fail");
                        hideLoading();
                    }
                }, true);
            }
        }
    }

    @Override
    protected void loadData() {
        // Builds the whole UI. onCreate calls it before any request, because the request callbacks
        // write into these views.
        setContentView(R.layout.activity_wallet);

        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleText(getString(R.string.wallet_vip_title));
        titleBar.setLeftImage(R.drawable.icon_back_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightText2(getString(R.string.record_title));
        titleBar.setRightText2Size(16);
        titleBar.setRight2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConsumptionRecordActivity(titleBar);
            }
        });

        daysDescView = (TextView)findViewById(R.id.tv_left_days_desc);
        remainDayNumView = (TextView) findViewById(R.id.vip_remain_day_num);
        remainDateView = (TextView) findViewById(R.id.remain_data);
        remainDaysLayout = (LinearLayout) findViewById(R.id.vip_remain_days_layout);
        monthRadio = (RadioButton) findViewById(R.id.recharge_month);
        threeMonthRadio = (RadioButton) findViewById(R.id.recharge_three_month);
        yearRadio = (RadioButton) findViewById(R.id.recharge_year);
        // Menu order matters: index 0 is WeChat and index 1 is Alipay, matching the position
        // checks in onAppSelected.
        AppInfo weixinInfo = new AppInfo();
        weixinInfo.setIconResId(R.drawable.ic_weixin_pay_new);
        menuItems.clear();
        menuItems.add(0, weixinInfo);
        AppInfo alipayInfo = new AppInfo();
        alipayInfo.setIconResId(R.drawable.ic_ali_pay_new);
        menuItems.add(1, alipayInfo);
        Logger.error(TAG, "mMenuItemData size is " + menuItems.size());
        menuPopup = new AppMenuPopupWindow(getApplicationContext(), menuItems, 1);
        menuPopup.setOnAppSelectListener(new AppMenuPopupWindow.OnAppSelectListener() {
            @Override
            public void onAppSelected(int position) {
                // Reached, for example, when the price list has no type 1 rule for the chosen
                // duration, so no order data was prepared.
                if(selectedOption == null || payType == null || orderJson == null) {
                    ToastUtils.showToast(WalletActivity.this, getResources().getString(R.string.faq_fail_tips));
                }else {
                    MobclickAgent.onEvent(WalletActivity.this, "MB0104");
                    // The loading dialog stays up until order creation succeeds, WeChat is found
                    // unavailable, or the retries give up.
                    showLoading();
                    if (0 == position) {
                        startWechatPay();// 微信支付
                        Logger.error(TAG, "onWeChatPayClick from click");
                    } else if (1 == position) {
                        startAlipay();// 支付宝支付
                        Logger.error(TAG, "onAliPayClick from click");
                    }
                }
                // The popup closes whether or not payment started.
                menuPopup.dismiss();
            }
        });
        ((RadioGroup) findViewById(R.id.recharge_select_layout)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() { // 充值选择器监听
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only records the id; mapping it to a plan happens when the recharge button is
                // pressed.
                checkedRadioId = checkedId;

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs the "value" extra, defaulting to 0 when it is absent.
        Logger.error(TAG,"the intent Param is " + String.valueOf(this.getIntent().getIntExtra("value", 0)));

        // init.
        walletStore = WalletManager.getInstance(this);
        // Uses the application context so the model does not hold this activity.
        paymentService = new WalletModel(getApplicationContext());
        clientId = LoginModel.getAccountInfo(this).getClientId();
        Logger.error(TAG,"clientid " + clientId);
        // Defaults to the month plan so a recharge without touching the radios buys the one-month
        // option.
        checkedRadioId = R.id.recharge_month;

        token = getIntent().getStringExtra("token");
        Logger.error(TAG,"token getStringExtra " + token);
        if (token == null || token.equals("")) {
            token = TokenServiceManager.getAccessToken();
            Logger.error(TAG,"token getServerToken " + token);
        }

        // Views must exist before the account and price callbacks touch them.
        loadData();

        // fetchData from network or load from local cache.
        if (NetworkUtils.isNetworkAvailable(this))
            initIntentAndHandler();
        else {
            ToastUtils.showToast(this, R.string.err_no_network);
            initDispatcher();
        }

        // register the pay result event.
        resultSubscription = RxBus.getInstance().ofType(ModelStatus.class).subscribe(new Consumer<ModelStatus>() {
            @Override
            public void accept(ModelStatus status) throws Exception {
                onPayResultEvent(status);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });

        // load price list.
        loadPriceList(token);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops RxBus events from reaching this activity after it is destroyed.
        if (!resultSubscription.isDisposed()) {
            resultSubscription.dispose();
        }

        // Dismisses any loading dialog still open, so it does not outlive the activity's window.
        hideLoading();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Page analytics: onPause ends the page that onResume starts.
        MobclickAgent.onPageEnd("MB01");
        MobclickAgent.onPause(this);

        Logger.error(TAG,"walletActivity onPause");
    }

    @Override
    protected void onResume(){
        super.onResume();
        Logger.error(TAG,"walletActivity onResume");
        MobclickAgent.onPageStart("MB01");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        Logger.error(TAG,"walletActivity onStop");

    }

    /**
     * Opens the VIP detail H5 page, with type "vip_detail_type", only when the network is
     * available.
     */
    public void onVipDetailClick(View v) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, OraSettingsH5Activity.class);
            intent.putExtra("AboutHtmlType", "vip_detail_type");
            startActivity(intent);
        }else
            ToastUtils.showToast(this, R.string.ora_on_network);
    }

    /**
     * Also used by the title bar's right text button, which passes the title bar as the view.
     */
    public void startConsumptionRecordActivity(View v) {
        Intent intent = new Intent();
        intent.setClass(this, ConsumptionRecordActivity.class);
        startActivity(intent);
        MobclickAgent.onEvent(WalletActivity.this, "MB0101");
    }

    public void startExchangeCodeActivity(View v) {
        showConvertCodeDialog();
        MobclickAgent.onEvent(WalletActivity.this, "MB0103");
    }

    /**
     * Maps the checked radio to 1, 3 or 12 months before showing the payment popup. If no rule
     * matches, the popup still opens and its guard reports the failure.
     */
    public void startRechargeActivity(View v) {
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (checkedRadioId == R.id.recharge_month)
                selectRechargeOption(1);
            else if (checkedRadioId == R.id.recharge_three_month)
                selectRechargeOption(3);
            else if (checkedRadioId == R.id.recharge_year)
                selectRechargeOption(12);
            menuPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else
            ToastUtils.showToast(this, getResources().getString(R.string.ora_on_network));
    }

    /**
     * The title holds the day count at fetch time and the company field holds the expiry time in
     * seconds. Remaining days are the title minus whole days elapsed since the cached "data" date.
     * For example, title "30" fetched 2.5 days ago gives 2 elapsed days, so 28 are shown.
     */
    private void showVipInfo(CardExtras info) {
        // Nothing is redrawn when info is missing or carries no day count.
        if(info == null || TextUtils.isEmpty(info.getTitle())) {
            return;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);

        long startTime = 0;
        Date get = (Date)walletStore.get("data");

        Date ora = new Date();
        // Without a cached fetch date, elapsed time stays 0 and the title is shown as is.
        if (get != null)
            startTime = (ora.getTime() - get.getTime());
        // Integer division drops partial days, so 47 hours count as 1 day.
        int day = (int) (startTime / (1000*60*60*24));
        int overDays = Integer.parseInt(info.getTitle());
        String overdays = String.valueOf(overDays - day);
        int remain = overDays - day;
        Logger.error(TAG, "time:" + dateFormat.format(new Date(Long.parseLong(info.getCompany()) * 1000)) + " remain:" + remain + " overDays:" + overDays);

        // display vip left days.
        if (remain <= 0) {
            remainDateView.setVisibility(View.INVISIBLE);
            remainDaysLayout.setBackgroundResource(R.drawable.rectangle_1);
            remainDayNumView.setText(getString(R.string.wallet_vip_is_expried));
            remainDayNumView.setTextSize(28);
            daysDescView.setVisibility(View.INVISIBLE);
        } else {
            // Seconds are multiplied by 1000 to get the milliseconds Date expects, then formatted
            // as yyyy/MM/dd.
            String data = dateFormat.format(new Date(Long.parseLong(info.getCompany()) * 1000));
            remainDateView.setVisibility(View.VISIBLE);
            daysDescView.setVisibility(View.VISIBLE);
            remainDateView.setText(getResources().getString(R.string.wallet_to_day, data));
            remainDaysLayout.setBackgroundResource(R.drawable.rectangle_2);
            remainDayNumView.setText(overdays);
            remainDayNumView.setTextSize(50);
        }
    }

    /**
     * Refreshes the account info, then opens RechargeResultActivity with the price, goods text,
     * payment label, trade number and merchant order id.
     */
    private void showRechargeResult(String tradeOrder, String payment) {
        // The refresh is asynchronous; the result screen opens without waiting for it.
        initIntentAndHandler();// refresh information when pay success

        Logger.error(TAG, "getWechatResult success the result is " + tradeOrder);
        Intent intent = new Intent();
        intent.setClass(this, RechargeResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("PAYMENT", paymentTitle);

        // Type 1 rules use the checked radio's text as the goods name. Type 2 formats the capacity
        // string with the rule's num.
        if (1 == selectedOption.getType()) {
            bundle.putString("GOODS", getSelectedGoodsName());
        } else if (2 == selectedOption.getType()) {
            bundle.putString("GOODS",
                    String.format(getString(R.string.capacity_expand_info), selectedOption.getNum()));
        }
        bundle.putString("PAYMENTTYPE", payment);
        bundle.putString("TRADEORDER", tradeOrder);
        bundle.putString("MERCHANTORDER", merchantOrderId);
        intent.putExtras(bundle);

        this.startActivity(intent);
    }

    /**
     * Requests the recharge rules and stores them as rechargeOptions. The radio labels are only
     * replaced when exactly three rules come back, taken in the order month, three months, year.
     */
    private void loadPriceList(String token) {
        Log.e(TAG, "setPrice called");
        showLoading();
        paymentService.loadRechargeRules(token, new WalletModel.DataCallback() {
            @Override
            public void onDataLoaded(Object result) {
                Log.e(TAG, "setPrice onSuccess");
                hideLoading();
                rechargeOptions = (ArrayList<RechargeRule>)result;
                // With any other count, the layout's default labels stay while rechargeOptions
                // still holds the returned list.
                if (rechargeOptions != null && rechargeOptions.size() == 3) {
                    monthRadio.setText(rechargeOptions.get(0).getTitle());
                    threeMonthRadio.setText(rechargeOptions.get(1).getTitle());
                    yearRadio.setText(rechargeOptions.get(2).getTitle());
                }
            }

            @Override
            public void onDataFailed() {
                Log.e(TAG, "setPrice failure");
                hideLoading();
            }
        }, true);
    }

    /**
     * Picks the first type 1 rule whose num equals the month count. For example, duration 3 takes
     * the type 1 rule with num 3. It then builds orderJson as {"title": formatted text} and copies
     * that title into orderTitle. When nothing matches, the fields keep their earlier values.
     */
    private void selectRechargeOption(int duration) {
        // Every recharge from this screen uses pay type "2".
        payType = "2";
        for(RechargeRule option : rechargeOptions) {
            if(option.getType() == 1 &&
                    duration == option.getNum()) {
                selectedOption = option;
                break;
            }
        }

        if(selectedOption != null) {
            paymentTitle = getString(R.string.rmb) + selectedOption.getPrice();
            JSONObject body = new JSONObject();
            try {
                body.put("title", String.format(getString(R.string.vip_recharge_info), duration));
                orderJson = body.toString();
                orderTitle = body.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows cached VIP data only if it was cached for the current client id, so another account's
     * days are never displayed.
     */
    private void initDispatcher(){
        String cardId = walletStore.getString("clientid");
        Logger.error(TAG, "clientId is " + cardId);

        if(!StringUtils2.isBlank(cardId) && cardId.equals(clientId)) {
            showVipInfo((CardExtras) walletStore.get("wallet"));
        }
    }

    /**
     * Fetches account info with an empty second argument. Success caches the result, the client
     * id, the day count and the current time, then redraws. Failure falls back to the cache.
     */
    private void initIntentAndHandler() {
        paymentService.loadAccountInfo(clientId, "", token, new WalletModel.DataCallback() {
            @Override
            public void onDataLoaded(Object result) {
                Logger.error(TAG, "getDataFromNet(date) success");
                CardExtras cardExtras = (CardExtras) result;

                walletStore.put("wallet", cardExtras);
                walletStore.put("clientid", clientId);
                String overdays = cardExtras.getTitle();

                walletStore.put("overdays", overdays);
                Date ora = new Date();
                // This fetch time is the base from which showVipInfo subtracts elapsed days.
                walletStore.put("data", ora);
                showVipInfo(cardExtras);
            }

            @Override
            public void onDataFailed() {
                Logger.error(TAG, "getDataFromNet(date) fail");
                initDispatcher();
            }
        });
    }

    /**
     * When WechatPayer reports WeChat usable, creates an order named after the checked radio's
     * text and launches the payment. A failure schedules a retry 1000 ms later.
     */
    private void startWechatPay() {
        final WechatPayer wechatPayer = new WechatPayer(this);
        final String title = getSelectedGoodsName();

        if(wechatPayer.isAvailable()) {
            paymentService.createWechatOrder(title, token, selectedOption, payType, orderJson, new WalletModel.PayCallback() {
                @Override
                public void onPayOrderCreated(String merchantOrderId, PayReq payReq) {
                    hideLoading();

                    // A successful order resets the shared retry budget so later failures get the
                    // full count.
                    retryCount = 0;
                    // Stored on the activity because the parameter shadows the field;
                    // onPayResultEvent reads the field.
                    WalletActivity.this.merchantOrderId = merchantOrderId;

                    Logger.error(TAG,"checkArgs:" + payReq.checkArgs());
                    boolean pay = wechatPayer.pay(payReq);
                    Logger.error(TAG, "getWechatTradeOrder success orderId is " +
                            merchantOrderId +
                            " payReq appId:" + payReq.appId +
                            " partnerId:" + payReq.partnerId +
                            " prepayId:" + payReq.prepayId +
                            " nonceStr:" + payReq.nonceStr +
                            " timeStamp:" + payReq.timeStamp +
                            " packageValue:" + payReq.packageValue +
                            " sign:" + payReq.sign +
                            " extData:" + payReq.extData +
                            " signType:" + payReq.signType +
                            " options:" + payReq.options +
                            " pay:" + pay);
                }

                @Override
                public void onPayOrderFailed(int statusCode, Throwable throwable) {
                    Logger.error(TAG, "getWechatTradeOrder failure the statusCode is " + statusCode);
                    selectedOption.logDetails(TAG);

                    // Removing the pending retry first keeps at most one retry queued.
                    handler.removeCallbacks(retryRunnable);
                    retryRunnable = new RetryRunnable(throwable, "wechat");
                    handler.postDelayed(retryRunnable, 1000);
                }
            }, true);
        } else {
            // No order is created when WeChat is unavailable; only the loading dialog closes.
            hideLoading(); // wechat is not available.
        }
    }

    /**
     * Creates an Alipay order from the prepared option, pay type, JSON and title, then hands the
     * returned order data to AlipayPayer. A failure schedules a retry 1000 ms later, as in
     * startWechatPay.
     */
    private void startAlipay() {
        paymentService.createAlipayOrder(token, selectedOption, payType, orderJson, orderTitle, new WalletModel.OrderCallback() {
            @Override
            public void onOrderCreated(String merchantOrderId, String notifyUrl, String timestamp, String sign) {
                Logger.error(TAG, "getAliTradeOrder success orderId is " + merchantOrderId +
                        " notifyUrl is " + notifyUrl);
                hideLoading();

                WalletActivity.this.merchantOrderId = merchantOrderId;
                retryCount = 0;
                // The payer receives the server's order id, notify URL, timestamp and sign
                // together with the title and the rule price.
                new AlipayPayer(WalletActivity.this)
                        .pay(merchantOrderId,
                                notifyUrl,
                                timestamp,
                                sign,
                                orderTitle,
                                selectedOption.getPrice());

            }

            @Override
            public void onOrderFailed(int statusCode, Throwable throwable) {
                Logger.error(TAG, "getAliTradeOrder failure:" + statusCode + " throwable:" + throwable.toString());
                selectedOption.logDetails(TAG);

                // Removing the pending retry first keeps at most one retry queued.
                handler.removeCallbacks(retryRunnable);
                retryRunnable = new RetryRunnable(throwable, "alipay");
                handler.postDelayed(retryRunnable, 1000);
            }
        }, true);
    }

    /**
     * Reruns the same payment path after a failed order. The count is shared by both payment
     * types. Runs start at counts 0 through 15, so 16 retries follow the first attempt. A run with
     * count 16 resets the count, hides loading and shows the failure toast.
     */
    private class RetryRunnable implements Runnable {
        Throwable throwable;
        String payType;

        RetryRunnable(Throwable throwable, String payType) {
            this.throwable = throwable;
            // The failure is printed as soon as a retry is created.
            throwable.printStackTrace();
            this.payType = payType;
        }

        @Override
        public void run() {
            if (retryCount <= 15) {
                retryCount++;

                // The "wechat" tag selects WeChat; any other tag retries Alipay.
                if(payType.equals("wechat")) {
                    startWechatPay();
                    Logger.error(TAG, "onWeChatPayClick from RetryRunnable");
                } else {
                    startAlipay();
                    Logger.error(TAG,"onAliPayClick from RetryRunnable");
                }
            } else {
                Logger.error(TAG, "RetryRunnable over");
                retryCount = 0;

                hideLoading();
                ToastUtils.showToast(WalletActivity.this, getResources().getString(R.string.faq_fail_tips));
            }
        }
    }

    /**
     * Reset to 0 on a successful order or when retries give up.
     */
    private int retryCount;
    /**
     * Pending retry, kept so the next failure can cancel it before posting a new one.
     */
    private Runnable retryRunnable;

    /**
     * Each call creates a new dialog and replaces the field, so hideLoading acts on the newest
     * one.
     */
    private void showLoading() {
        loadingDialog = LoadingDialogs.showLoading(this, getResources().getString(R.string.settings_loading_h5));
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.error(TAG, "mDownloadingDialog dismissed");
            }
        });
        loadingDialog.show();

        Logger.error(TAG, "mDownloadingDialog show");
    }

    private void hideLoading() {
        // Does nothing if no dialog has been shown yet.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            Logger.error(TAG, "mDownloadingDialog hide");
        }
    }

    /**
     * Any id other than the month or three-month radio falls through to the year radio's text.
     */
    private String getSelectedGoodsName() {
        return checkedRadioId == monthRadio.getId() ?
                monthRadio.getText().toString() :
                (checkedRadioId == threeMonthRadio.getId() ?
                        threeMonthRadio.getText().toString() :
                        yearRadio.getText().toString());
    }

    // show convert code dialog
    private void showConvertCodeDialog(){
        // A fresh builder and view are made each time the dialog opens.
        convertCodeDialog = new OraDialog.Builder(this, R.style.OraDialogDefault);
        View contentView = View.inflate(this, R.layout.convert_code_dialog, null);
        Button positiveBtn = (Button) contentView.findViewById(R.id.button_positive);
        Button negativeBtn = (Button) contentView.findViewById(R.id.button_negative);
        final ClearEditText editText = (ClearEditText) contentView.findViewById(R.id.edittext);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Scheduled before the dialog is shown below; the 300 ms delay lets the dialog appear
        // before the keyboard is requested.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager manager = ((InputMethodManager) editText.getContext()
                        .getSystemService(INPUT_METHOD_SERVICE));
                manager.showSoftInput(editText, 0);
            }
        }, 300);
        convertCodeDialog.setCustomView(contentView);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the code is not sent and the dialog closes.
                if (!NetworkUtils.isNetworkAvailable(WalletActivity.this)) {
                    ToastUtils.showToast(WalletActivity.this, R.string.ora_on_network);
                    convertCodeDialog.dismiss();
                } else {
                    String convertCode = editText.getText().toString();
                    // Empty input keeps the dialog open and sends nothing.
                    if(!TextUtils.isEmpty(convertCode)){
                        redeemConvertCode(convertCode);
                        convertCodeDialog.dismiss();
                        MobclickAgent.onEvent(WalletActivity.this, "MB01_301");
                    }
                }
            }
        });
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convertCodeDialog.dismiss();
            }
        });

        convertCodeDialog.create(false).show();
    }

    /**
     * Posts the code as "redeemcode". Both failure overloads hide loading and show the failure
     * toast. On success, head.status 0 with a body confirms the redemption and refreshes the
     * account info; any other status shows the convert code error.
     */
    public void redeemConvertCode(String redeemcod) {
        showLoading();
        Logger.debug(TAG, "getConvertCode redeemcod is " + redeemcod);
        RequestParams params = new RequestParams();
        params.put("redeemcode", redeemcod);
        ApiClient.redeemCode(this, token, null, params, new JsonHttpResponseHandler() {
            // Overload used when the failure response is plain text rather than JSON.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                hideLoading();
                Logger.debug(TAG, "getredeemCode()  responseString = " + responseString);
                ToastUtils.showToast(WalletActivity.this, getResources().getString(R.string.faq_fail_tips));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideLoading();
                Logger.debug(TAG, "getredeemCode errorResponse = " + errorResponse);
                Logger.debug(TAG, "getredeemCode throwable = " + throwable);
                ToastUtils.showToast(WalletActivity.this, getResources().getString(R.string.faq_fail_tips));

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                hideLoading();
                // A response without "head" only hides the loading dialog.
                if (response.has("head")) {
                    try {
                        JSONObject head = response.getJSONObject("head");
                        Logger.debug(TAG, "getConvertCode()  head = " + head);
                        int status = Integer.parseInt(head.getString("status"));
                        // Status 0 without a body shows no message and does not refresh.
                        if (status == 0) {
                            if (response.has("body")) {
                                JSONObject body = response.getJSONObject("body");
                                Logger.debug(TAG, "getConvertCode()  body = " + body);
                                ToastUtils.showToast(WalletActivity.this, R.string.convert_code_tips, Toast.LENGTH_LONG);
                                initIntentAndHandler();
                            }
                        } else {
                            ToastUtils.showToast(WalletActivity.this, R.string.convert_code_999001, Toast.LENGTH_LONG);
                        }
                    } catch (JSONException e) {
                        Logger.debug(TAG, "getConvertCode JSONException" + e);
                    }
                }
            }
        });
    }


}
