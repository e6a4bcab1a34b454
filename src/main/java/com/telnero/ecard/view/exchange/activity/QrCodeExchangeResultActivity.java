/*
 * Shows the card images found for a scanned QR code and, when launched from another screen, also
 * sends a friend request for that card. onCreate reads the intent extras and opens a progress
 * dialog. If the "fromMoule" extra is present, it requests the QR copy card and posts an
 * add-friend request side by side; otherwise it requests the contact's vcards. Each response
 * parser collects picture URLs into mPicUrls and sends SHOW_CARDIMAGE_INDEX to ResultHandler,
 * which builds one ViewPager page per URL. A 10-second timeout, scheduled after the requests go
 * out, shows a timeout toast and closes the screen unless a card response cancels it first;
 * showToast turns server status codes into messages.
 */
package com.telnero.ecard.view.exchange.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.exchange.adapter.CardPagerAdapter;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeExchangeResultActivity extends EventBusActivity {
    private ImageView scanCardView;
    private AbsoluteLayout customCardView;
    private Context mContext;
    private String mAccessToken;
    private Bitmap cardBitmap;
    private String mCardUid;
    private ImageView backImg;
    private String mModule;
    private String mFmModule;
    private String mClientId;
    private String mCompany;
    private String mName;
    private String mPicUrl;
    private OraDialog.Builder mProgressDialog;
    private LinearLayout statusLayout;
    protected CardPagerAdapter cardImageAdapter;
    private ViewPager viewPager;
    /**
     * Static, so it is shared by every instance: it is set to true only on the path launched from
     * another screen and cleared in onDestroy.
     */
    public static boolean isRunningActivity = false;
    private double mLatitude;
    private double mLongitude;
    private String mSelfVcardId = null;
    /**
     * Used only as a Message.what value; it lives apart from the toast indexes below, so sharing
     * the number 1 with CARD_EXISTS_INDEX causes no clash.
     */
    private static final int MSG_REQUEST_TIMEOUT = 1;
    /**
     * Indexes 0 to 3 are compared directly with the server's body.statusCode in
     * showToast(mStatusCode), so a server value of 1 shows the card-exists text; 4 to 6 are chosen
     * locally and 7 serves as a Message.what.
     */
    private static final int APP_CREATE_QR_CARD_EXCHANGE_INDEX = 0;
    private static final int CARD_EXISTS_INDEX = 1;
    private static final int SERVER_DATA_SAVE_REQUEST_SUCCEED_INDEX = 2;
    private static final int SERVER_DATA_SAVE_REQUEST_FAILED_INDEX = 3;
    private static final int TIMEOUT_INDEX = 4;
    private static final int SERVER_RESPONSE_FAIL_INDEX = 5;
    private static final int ADDFRIEND_FAIL_INDEX = 6;
    private static final int SHOW_CARDIMAGE_INDEX = 7;
    /**
     * A status of -1 opens the dialog offering to create a home card instead of showing a toast.
     */
    private static final int NO_HOME_CARD_INDEX = -1;
    /**
     * Sentinel meaning "no status known": showToast ignores it, and exchangeStatusCode is shown
     * only when greater than it, so -1 and above are shown.
     */
    private static final int STATUS_CODE_INITIAL = -2;
    /**
     * Reset to -2 before the add-friend response is parsed, so a body with no statusCode produces
     * no toast.
     */
    private int mStatusCode;
    private int exchangeStatusCode = STATUS_CODE_INITIAL;
    private final int requestTimeoutMs = 10000;
    /**
     * Front image URL first, then back; both parsers append to this one list and nothing clears
     * it.
     */
    private ArrayList<String> mPicUrls = new ArrayList<String>();
    private ResultHandler mHandler;
    private TextView dialogMessage;
    private CardInfo cardBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_exchange_result);

        mContext = this;
        // The token is read once here and reused for every request this screen sends.
        mAccessToken = TokenServiceManager.fetchAccessToken(false);
        bindViews();
        showDialog();
        // Must run before the branch below, since mFmModule, mCardUid, mClientId and the
        // coordinates all come from the intent extras.
        obtainQrCodeInfo();
        Logger.info("wuzj_QrCodeExchange", "onCreate: fromeModule " + mFmModule
                + " isRunningActivity " + isRunningActivity);
        if (mFmModule != null) { // from other View
            isRunningActivity = true;
            // Both requests are in flight together: the card-info reply supplies the images and
            // closes the dialog, while the add-friend reply supplies the status toast.
            getQrCodeCardInfo(mCardUid, mClientId);
            addFriendByQrCard(mCardUid);
        } else {
            getContactCardInfo(mCardUid, mClientId);
        }
        // The handler is assigned after the requests are issued, and their callbacks use mHandler,
        // so they must not run before onCreate returns.
        mHandler = new ResultHandler(this);
        mHandler.postDelayed(timeoutRunnable, requestTimeoutMs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunningActivity = false;
        if (cardBitmap != null) {
            cardBitmap.recycle();
            cardBitmap = null;
        }
        dismissDialog();
        // Drops the pending timeout and any queued show-image message so neither runs after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        Logger.debug("wuzj_QrCodeExchange", " onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("wuzj_QrCodeExchange", " onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug("wuzj_QrCodeExchange", " onStop");
    }

    private void bindViews() {
        customCardView = (AbsoluteLayout) findViewById(R.id.custemCardView);
        scanCardView = (ImageView) findViewById(R.id.scanCardView);
        backImg = (ImageView) findViewById(R.id.backImg);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        statusLayout = (LinearLayout) findViewById(R.id.linearlayout_viewpager_status);
        backImg.bringToFront();
    }

    private void showDialog() {
        Logger.info("wuzj_QrCodeExchange", "showDialog");
        mProgressDialog = new OraDialog.Builder(this);
        View selectView = View.inflate(this, R.layout.qrcode_progressbar, null);
        ImageView mImageView = (ImageView) selectView.findViewById(R.id.progressBar);
        AnimationDrawable drawable = (AnimationDrawable) mImageView.getDrawable();
        if (drawable != null) {
            if (!drawable.isRunning()) {
                drawable.start();
            }
        }
        mProgressDialog.setCustomView(selectView);
        dialogMessage = (TextView) selectView.findViewById(R.id.dialog_message);
        dialogMessage.setText(R.string.qrcode_server_data);
        mProgressDialog.create(false).show();
    }

    /**
     * Clears the builder reference so later calls do nothing; dismissProgressbar below keeps the
     * reference, so a later dismissDialog still runs.
     */
    private void dismissDialog() {
        if (mProgressDialog != null) {
            Logger.info("wuzj_QrCodeExchange", "dismissDialog");
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void dismissProgressbar() {
        if (mProgressDialog != null) {
            Logger.debug("wuzj_QrCodeExchange", "dismissQrcodeProgressbar");
            mProgressDialog.dismiss();
        }
    }

    /**
     * Click handler for the close control: when launched from another screen it reopens the
     * scanner with start_mode 1 and the card id, if one was passed, before closing this screen.
     */
    public void onClickQuitQrCodeExchange(View view) {
        Logger.info("wuzj_QrCodeExchange", "onClickQuitRadar mFromModule " + mFmModule);
        if (mFmModule != null) {
            Intent intent = new Intent(this, QRScanActivity.class);
            intent.putExtra("start_mode", 1);
            if (cardBean != null) {
                intent.putExtra("card_id", cardBean.getId());
            }
            startActivity(intent);
        }
        finish();
    }

    /**
     * Goes through ResultHandler rather than acting directly, so the timeout work runs in
     * handleMessage with the activity held weakly.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_REQUEST_TIMEOUT);
        }
    };

    /**
     * A reply counts only when head.status, a string parsed to int, is "0" and a body exists. A
     * front URL is chosen by cardtype: custom cards try picture, then picpatha, then picturea;
     * others try picpatha, picturea, then picture. A back URL comes from picpathb, else pictureb.
     * For example, {cardtype:"custom", picture:"u1", picpathb:"u2"} gives mPicUrls [u1, u2] and
     * posts one show message. The add-friend and card-info replies both pass through here and
     * append to the same list.
     */
    private void parseCardResponse(Context context, JSONObject response) throws JSONException {
        Logger.debug("wuzj_QrCodeExchange", "parseGetCardResponse obj " + response.toString());
        JSONObject mHead = response.getJSONObject("head");
        // Integer.parseInt throws NumberFormatException, which is not a JSONException, if status
        // is not numeric.
        if (Integer.parseInt(mHead.getString("status")) == 0 && response.has("body")) {
            JSONObject mBody = response.getJSONObject("body");
            if (mBody.has("statusCode")) {
                mStatusCode = mBody.getInt("statusCode");
            }
            if (mBody.has("cardtype")) {
                Logger.info("wuzj_QrCodeExchange", "cardtype is " + mBody.getString("cardtype")
                        + " picture " + mBody.has("picture"));
                if ("custom".equals(mBody.getString("cardtype"))) {
                    // Unlike the other keys, a "picture" value is added even when it is empty.
                    if (mBody.has("picture")) {
                        mPicUrl = mBody.getString("picture");
                        mPicUrls.add(mPicUrl);
                    } else if (mBody.has("picpatha")) {
                        mPicUrl = mBody.getString("picpatha");
                        if (!TextUtils.isEmpty(mPicUrl)) {
                            mPicUrls.add(mPicUrl);
                        }
                    } else if (mBody.has("picturea")) {
                        mPicUrl = mBody.getString("picturea");
                        if (!TextUtils.isEmpty(mPicUrl)) {
                            mPicUrls.add(mPicUrl);
                        }
                    }
                } else {
                    if (mBody.has("picpatha")) {
                        mPicUrl = mBody.getString("picpatha");
                        if (!TextUtils.isEmpty(mPicUrl)) {
                            mPicUrls.add(mPicUrl);
                        }
                    } else if (mBody.has("picturea")) {
                        mPicUrl = mBody.getString("picturea");
                        if (!TextUtils.isEmpty(mPicUrl)) {
                            mPicUrls.add(mPicUrl);
                        }
                    } else if (mBody.has("picture")) {
                        mPicUrl = mBody.getString("picture");
                        mPicUrls.add(mPicUrl);
                    }
                }
                // Once picpathb is present, pictureb is not consulted, even when picpathb is
                // empty.
                if (mBody.has("picpathb")) {
                    String pictureb = mBody.getString("picpathb");
                    if (!TextUtils.isEmpty(pictureb)) {
                        mPicUrls.add(pictureb);
                    }
                } else if (mBody.has("pictureb")) {
                    String pictureb = mBody.getString("pictureb");
                    if (!TextUtils.isEmpty(pictureb)) {
                        mPicUrls.add(pictureb);
                    }
                }
                if (mPicUrls.size() > 0) {
                    // Sent as a message instead of calling showCardImage here, so the pager is
                    // built in handleMessage.
                    Message msg = mHandler.obtainMessage(SHOW_CARDIMAGE_INDEX);
                    mHandler.sendMessage(msg);
                }
            }
        }
        Logger.debug("wuzj_QrCodeExchange", "parseGetCardResponse mStatusCode is " + mStatusCode
                + " mPicUrl is " + mPicUrl);
    }

    /**
     * Coordinates default to 0 when the intent lacked them; selfvcardid is sent only when
     * non-empty. This reply neither cancels the timeout nor closes the dialog, so it depends on
     * the card-info request for those.
     */
    private void addFriendByQrCard(String vcardId) {
        Logger.info("wuzj_QrCodeExchange", "addFriendByQRCard: cardId=" + vcardId);
        RequestParams params = new RequestParams();
        params.put("act", "addfriend");
        params.put("vcardid", vcardId);
        params.put("latitude", mLatitude);
        params.put("longitude", mLongitude);
        if (!TextUtils.isEmpty(mSelfVcardId)) {
            params.put("selfvcardid", mSelfVcardId);
        }
        params.put("module", mModule);
        ApiClient.postVcardRequest(mContext, mAccessToken, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,
                    JSONObject response) {
                super.onFailure(statusCode, headers, e, response);
                Logger.info("wuzj_QrCodeExchange", "onFailure statusCode " + statusCode);
                showToast(ADDFRIEND_FAIL_INDEX);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    super.onSuccess(statusCode, headers, response);
                    // Without this reset, a statusCode left from an earlier parse would be toasted
                    // again.
                    mStatusCode = STATUS_CODE_INITIAL;
                    parseCardResponse(mContext, response);
                    showToast(mStatusCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("wuzj_QrCodeExchange", "addFriendByClientId JSONException");
                }
                Logger.info("wuzj_QrCodeExchange", "addFriendByClientId onSuccess response="
                        + response.toString() + "status" + statusCode);
            }
        });
    }

    /**
     * mName and mCompany are only logged. A failure closes the screen; a success cancels the
     * timeout before parsing, while a null response leaves it pending, so the timeout closes the
     * screen.
     */
    private void getQrCodeCardInfo(final String vcardId, String clientId) {
        Logger.info(
                "wuzj_QrCodeExchange",
                "getQrCodeCardInfo: vcardId=" + vcardId + " clientId is " + clientId
                        + " mName " + mName + " mCompany is " + mCompany);
        RequestParams params = new RequestParams();
        params.put("act", "getqrcopycard");
        params.put("vcardid", vcardId);
        params.put("clientid", clientId);
        ApiClient.postVcardRequest(mContext, mAccessToken, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,
                    JSONObject response) {
                super.onFailure(statusCode, headers, e, response);
                Logger.info("wuzj_QrCodeExchange", "onFailure statusCode " + statusCode);
                dismissDialog();
                showToast(SERVER_RESPONSE_FAIL_INDEX);
                finish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    super.onSuccess(statusCode, headers, response);
                    if (response != null) {
                        mHandler.removeCallbacks(timeoutRunnable);
                        dismissDialog();
                        parseCardResponse(mContext, response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("wuzj_QrCodeExchange", "getQrCodeCardInfo JSONException");
                }
            }
        });
    }

    /**
     * Any value not listed below, including the -2 sentinel, does nothing.
     */
    private void showToast(int index) {
        Logger.info("wuzj_QrCodeExchange", "showToast resId is " + index);
        if (index == APP_CREATE_QR_CARD_EXCHANGE_INDEX) {
            ToastUtils.showToast(this, getResources().getString(
                    R.string.qrcode_cardsave_requestsend));
        } else if (index == CARD_EXISTS_INDEX) {
            ToastUtils.showToast(this,
                    getResources().getString(R.string.qrcode_cardexists_requestsend));
        } else if (index == SERVER_DATA_SAVE_REQUEST_SUCCEED_INDEX) {
            ToastUtils.showToast(this,
                    getResources().getString(R.string.qrcode_cardsave_requestnosend));
        } else if (index == SERVER_DATA_SAVE_REQUEST_FAILED_INDEX) {
            ToastUtils.showToast(this,
                    getResources().getString(R.string.qrcode_cardexists_requestnosend));
        } else if (index == TIMEOUT_INDEX) {
            ToastUtils.showToast(this, getResources().getString(R.string.net_timeout));
        } else if (index == SERVER_RESPONSE_FAIL_INDEX) {
            ToastUtils.showToast(this, getResources().getString(R.string.qrcode_server_failed));
        } else if (index == ADDFRIEND_FAIL_INDEX) {
            ToastUtils.showToast(this,
                    getResources().getString(R.string.qrcode_server_addfriend_failed));
        } else if (index == NO_HOME_CARD_INDEX) {
            showNoSelfCardDialog();
        }
    }

    /**
     * Cancel closes this screen. Create-card opens the home screen through AppUtil.startHome,
     * dismisses the dialog and closes this screen.
     */
    private void showNoSelfCardDialog() {
        final OraDialog.Builder builder = new OraDialog.Builder(this);
        View selectView = View.inflate(this, R.layout.exchange_dialog, null);

        builder.setCustomView(selectView);
        builder.setNegativeButton(R.string.dialog_info_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.qrcode_create_card, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.startHome(mContext);
                builder.dismiss();
                finish();
                Logger.info("wuzj_QrCodeExchange", "No Self Home Card, Start NewMyCardActivity.");
            }
        });
        builder.create(false).show();
    }

    /**
     * Used when not launched from another screen. Unlike getQrCodeCardInfo, a failure shows a
     * toast but leaves the screen open.
     */
    private void getContactCardInfo(final String vcardId, String clientId) {
        Logger.info("wuzj_QrCodeExchange", "getConcactCardInfo");
        RequestParams requestParams = new RequestParams();
        requestParams.put("vcardid", vcardId);
        requestParams.put("clientid", clientId);
        ApiClient.getContactVcards(mContext, mAccessToken, null, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e,
                    JSONObject response) {
                super.onFailure(statusCode, headers, e, response);
                Logger.info("wuzj_QrCodeExchange", "onFailure statusCode " + statusCode);
                mHandler.removeCallbacks(timeoutRunnable);
                dismissDialog();
                showToast(ADDFRIEND_FAIL_INDEX);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject head = response.getJSONObject("head");
                    // The timeout is cancelled and the dialog closed before the status is checked,
                    // so a non-zero status leaves the screen open with no images and no toast.
                    mHandler.removeCallbacks(timeoutRunnable);
                    dismissDialog();
                    if (Integer.parseInt(head.getString("status")) == 0) {
                        Logger.info("wuzj_QrCodeExchange", "getConcactCardInfo onSuccess");
                        // If body is missing, get throws JSONException, which the catch below
                        // logs.
                        JSONObject body = (JSONObject) response.get("body");
                        if (body != null) {
                            int numfound = body.getInt("numfound");
                            Logger.info("wuzj_QrCodeExchange", "onSuccess: number " + numfound);
                            if (numfound > 0 && body.has("vcards")) {
                                JSONArray vcards = body.getJSONArray("vcards");
                                // Only the first returned vcard is shown, even when numfound is
                                // larger.
                                JSONObject vcard = (JSONObject) vcards.get(0);
                                // This path knows fewer keys than parseCardResponse: picturea and
                                // pictureb are never read here.
                                if ("custom".equals(vcard.getString("cardtype"))) {
                                    if (vcard.has("picture")) {
                                        mPicUrl = vcard.getString("picture");
                                        mPicUrls.add(mPicUrl);
                                    } else if (vcard.has("picpatha")) {
                                        mPicUrl = vcard.getString("picpatha");
                                        if (!TextUtils.isEmpty(mPicUrl)) {
                                            mPicUrls.add(mPicUrl);
                                        }
                                    }
                                } else {
                                    if (vcard.has("picpatha")) {
                                        mPicUrl = vcard.getString("picpatha");
                                        if (!TextUtils.isEmpty(mPicUrl)) {
                                            mPicUrls.add(mPicUrl);
                                        }
                                    } else if (vcard.has("picture")) {
                                        mPicUrl = vcard.getString("picture");
                                        mPicUrls.add(mPicUrl);
                                    }
                                }
                                if (vcard.has("picpathb")) {
                                    String pictureb = vcard.getString("picpathb");
                                    if (!TextUtils.isEmpty(pictureb)) {
                                        mPicUrls.add(pictureb);
                                    }
                                }
                                if (mPicUrls.size() > 0) {
                                    Message msg = mHandler.obtainMessage(SHOW_CARDIMAGE_INDEX);
                                    mHandler.sendMessage(msg);
                                }
                                // The exchange status passed in the intent is shown only after a
                                // card was found; a value of -1 opens the no-home-card dialog.
                                if (exchangeStatusCode > STATUS_CODE_INITIAL) {
                                    showToast(exchangeStatusCode);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.debug("wuzj_QrCodeExchange", "JSON Exception found");
                }
                Logger.info("wuzj_QrCodeExchange", "getConcactCardInfo response="
                        + response.toString() + "mPicUrl" + mPicUrl);
            }

        });
    }

    /**
     * Each extra is read only when present, so absent ones keep their defaults: 0 for the
     * coordinates, null for mSelfVcardId and -2 for exchangeStatusCode. The keys, spelled exactly
     * as here, must match what the sender puts.
     */
    private void obtainQrCodeInfo() {
        Logger.info("wuzj_QrCodeExchange", "obtainQrcodeInfor");
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("q")) {
                mCardUid = intent.getStringExtra("q");
            }
            if (intent.hasExtra("qmodule")) {
                mModule = intent.getStringExtra("qmodule");
            }
            if (intent.hasExtra("fromMoule")) {
                mFmModule = intent.getStringExtra("fromMoule");
                Logger.info("wuzj_QrCodeExchange", "obtainQrcodeInfor: mFromModule " + mFmModule);
            }
            if (intent.hasExtra("clientid")) {
                mClientId = intent.getStringExtra("clientid");
            }
            if (intent.hasExtra("company")) {
                mCompany = intent.getStringExtra("company");
            }
            if (intent.hasExtra("name")) {
                mName = intent.getStringExtra("name");
            }
            if (intent.hasExtra("latitude")) {
                mLatitude = intent.getDoubleExtra("latitude", 0);
            }
            if (intent.hasExtra("longitude")) {
                mLongitude = intent.getDoubleExtra("longitude", 0);
            }
            if (intent.hasExtra("selfvcardid")) {
                mSelfVcardId = intent.getStringExtra("selfvcardid");
            }
            if (intent.hasExtra("card_bean")) {
                cardBean = (CardInfo) intent.getSerializableExtra("card_bean");
            }
            if (intent.hasExtra("exchange_status_code")) {
                exchangeStatusCode = intent.getIntExtra("exchange_status_code",
                        STATUS_CODE_INITIAL);
            }
            Logger.info("wuzj_QrCodeExchange", "obtainQrcodeInfor mCardUid is " + mCardUid
                    + " mCliendId is " + mClientId + " mCompany is " + mCompany + " mName is "
                    + mName + " latitude " + mLatitude + " longitude " + mLongitude);
        }
    }

    /**
     * Hides the placeholder scan image and cancels the timeout, then inflates one page view per
     * URL. The adapter pairs views and URLs by index, and the page indicator is sized to the URL
     * count. With an empty list the placeholder is still hidden but no adapter is set. If both
     * replies post a show message, the adapter is rebuilt from the full list each time.
     */
    private void showCardImage() {
        Logger.info("wuzj_QrCodeExchange", "showCardImage");
        scanCardView.setVisibility(View.GONE);
        mHandler.removeCallbacks(timeoutRunnable);
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < mPicUrls.size(); i++) {
            View pager = LayoutInflater.from(this).inflate(R.layout.item_card_image, null, false);
            views.add(pager);
        }
        if (mPicUrls.size() > 0) {
            cardImageAdapter = new CardPagerAdapter(this, views, mPicUrls);
            viewPager.setAdapter(cardImageAdapter);
            viewPager.setOnPageChangeListener(new PageIndicator(this, viewPager, statusLayout,
                    mPicUrls.size()));
        }
        Logger.info("wuzj_QrCodeExchange", "showCardImage show thumbnail");
    }

    /**
     * Static and weakly linked to the activity, so queued messages do not keep a finished activity
     * in memory.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<QrCodeExchangeResultActivity> mActivity;

        ResultHandler(QrCodeExchangeResultActivity activity) {
            mActivity = new WeakReference<QrCodeExchangeResultActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            QrCodeExchangeResultActivity activity = mActivity.get();
            Logger.debug("wuzj_QrCodeExchange", "MyHandler handleMessage msg=" + msg);
            switch (msg.what) {
            case MSG_REQUEST_TIMEOUT:
                // On timeout, finish runs onDestroy, which calls dismissDialog and so dismisses
                // the dialog that dismissProgressbar left referenced.
                activity.showToast(TIMEOUT_INDEX);
                activity.dismissProgressbar();
                activity.finish();
                break;
            case SHOW_CARDIMAGE_INDEX:
                activity.showCardImage();
                break;
            default:
                break;
            }
        }
    }
}
