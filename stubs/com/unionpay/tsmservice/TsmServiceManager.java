// Stand-in for the UnionPay TSM add-on SDK's client (UPTsmAddon; com.unionpay.tsmservice, not
// served) together with the remote TSM service it binds. The "service" runs in the app's
// process and does no provisioning: it keeps the cards that the app applies for, downloads,
// activates and deletes, and answers the app's queries from them. Answers reach the caller's
// TsmCallback at once, under the key "result"; a request made while unbound returns -1. It binds
// only while the UnionPay TSM app (com.unionpay.tsmbleuniteservice) is installed on the phone.
package com.unionpay.tsmservice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.unionpay.tsmservice.data.AppStatus;
import com.unionpay.tsmservice.data.AppUniteApplyRecord;
import com.unionpay.tsmservice.data.CardTypeListItem;
import com.unionpay.tsmservice.data.CheckBinCodeInfo;
import com.unionpay.tsmservice.data.SMSAuthCodeInfo;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.data.UpdateInfo;
import com.unionpay.tsmservice.request.BleKeyExchangeRequestParams;
import com.unionpay.tsmservice.request.CheckBinRequestParams;
import com.unionpay.tsmservice.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.request.ExecuteCmdRequestParams;
import com.unionpay.tsmservice.request.GetActiveCodeRequestParams;
import com.unionpay.tsmservice.request.GetUniteAppListRequestParams;
import com.unionpay.tsmservice.request.InitRequestParams;
import com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.request.UniteAppDeleteRequestParams;
import com.unionpay.tsmservice.request.UniteAppDownloadRequestParams;
import com.unionpay.tsmservice.request.UniteCardActiveRequestParams;
import com.unionpay.tsmservice.result.BleKeyExchangeResult;
import com.unionpay.tsmservice.result.CheckBinCodeResult;
import com.unionpay.tsmservice.result.GetActivityUniteApplyResult;
import com.unionpay.tsmservice.result.GetDefaultCardResult;
import com.unionpay.tsmservice.result.GetSMSAuthCodeResult;
import com.unionpay.tsmservice.result.GetSupportedCardTypeListResult;
import com.unionpay.tsmservice.result.GetUniteAppListResult;
import com.unionpay.tsmservice.result.InitResult;
import com.unionpay.tsmservice.result.UniteCardActiveResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TsmServiceManager {

    public interface TsmConnectionCallback {
        void onConnected();

        void onDisconnected();
    }

    private static final String TAG = "TsmServiceManager";
    private static final String APPLIED = "03";
    private static final String DOWNLOADED = "02";
    private static final String ACTIVATED = "05";

    private static TsmServiceManager instance;
    private static final String TSM_APP = "com.unionpay.tsmbleuniteservice";

    /** The cards that the service keeps, by virtual card id (mpanId). */
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private final List<TsmConnectionCallback> connectionCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private boolean connected;
    private int cardCount;
    private String defaultAppId;
    private final Context context;

    private static class Card {
        String appId;
        String mpanId;
        String mpan;
        String pan;
        String cardType;
        String issuerName;
        String status;
        String activeCode;

        UniteAppDetail toDetail() {
            return new UniteAppDetail(appId, issuerName, "", issuerName, new AppStatus(status), mpanId,
                    mpan, pan, cardType, "");
        }
    }

    private TsmServiceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TsmServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new TsmServiceManager(context);
        }
        return instance;
    }

    public synchronized void addConnectionCallback(TsmConnectionCallback callback) {
        if (callback != null && !connectionCallbacks.contains(callback)) {
            connectionCallbacks.add(callback);
        }
    }

    public synchronized void removeConnectionCallback(TsmConnectionCallback callback) {
        connectionCallbacks.remove(callback);
    }

    /**
     * Connects to the service of the UnionPay TSM app, which must be on the phone; the connection
     * callbacks hear of it on the main thread.
     */
    public synchronized boolean bind() {
        try {
            context.getPackageManager().getPackageInfo(TSM_APP, 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        if (!connected) {
            connected = true;
            final List<TsmConnectionCallback> callbacks = new ArrayList<>(connectionCallbacks);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (TsmConnectionCallback callback : callbacks) {
                        callback.onConnected();
                    }
                }
            });
        }
        return true;
    }

    public synchronized void unbind() throws RemoteException {
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** The service is up to date: update type "00". */
    public synchronized int init(InitRequestParams params, TsmCallback callback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        answer(callback, new InitResult(new UpdateInfo("00", "")));
        return 0;
    }

    /** Accepts a 13 to 19 digit number; its first six digits name the issuer. */
    public synchronized int checkBin(CheckBinRequestParams params, TsmCallback callback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        String cardNo = params.getCardNo();
        if (!isCardNumber(cardNo)) {
            callback.onError("01", "card number not recognised");
            return 0;
        }
        final CheckBinCodeInfo info = new CheckBinCodeInfo("", "BIN " + cardNo.substring(0, 6), "01", "");
        answer(callback, parcelled(CheckBinCodeResult.CREATOR, new Writer() {
            @Override
            public void write(Parcel parcel) {
                parcel.writeParcelable(info, 0);
            }
        }));
        return 0;
    }

    /**
     * Stands for the SDK's application screen, which the stand-in does not show: the card number
     * in the request is applied for at once and gets a virtual card.
     */
    public synchronized int openUniteCardApplyActivityWithRiskInfo(
            OpenUniteCardApplyActivityWithRiskInfoRequestParams params, Activity activity,
            TsmCallback callback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        String pan = params.getCardNo();
        if (!isCardNumber(pan)) {
            callback.onError("01", "card number not recognised");
            return 0;
        }
        Card card = new Card();
        cardCount++;
        card.mpanId = String.format(Locale.US, "MP%010d", cardCount);
        card.appId = String.format(Locale.US, "A0000003330101%04d", cardCount);
        card.mpan = luhnComplete(String.format(Locale.US, "621000%012d", cardCount));
        card.pan = pan;
        card.cardType = TextUtils.isEmpty(params.getCardType()) ? "01" : params.getCardType();
        card.issuerName = "BIN " + pan.substring(0, 6);
        card.status = APPLIED;
        cards.put(card.mpanId, card);
        final AppUniteApplyRecord record = new AppUniteApplyRecord(card.mpanId, card.appId, "", card.mpan,
                card.pan, "success");
        answer(callback, parcelled(GetActivityUniteApplyResult.CREATOR, new Writer() {
            @Override
            public void write(Parcel parcel) {
                parcel.writeParcelable(record, 0);
            }
        }));
        return 0;
    }

    /** All cards, or those named by the non-empty ids of the request. */
    public synchronized int getUniteAppList(GetUniteAppListRequestParams params, TsmCallback callback)
            throws RemoteException {
        if (!connected) {
            return -1;
        }
        List<UniteAppDetail> details = new ArrayList<>();
        for (Card card : cards.values()) {
            if (named(card, params.getAppIds())) {
                details.add(card.toDetail());
            }
        }
        final UniteAppDetail[] array = details.toArray(new UniteAppDetail[0]);
        answer(callback, parcelled(GetUniteAppListResult.CREATOR, new Writer() {
            @Override
            public void write(Parcel parcel) {
                parcel.writeTypedArray(array, 0);
            }
        }));
        return 0;
    }

    public synchronized int downloadUniteApp(UniteAppDownloadRequestParams params, TsmCallback callback,
            TsmProgressCallback progressCallback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        Card card = find(params.getAppId());
        if (card == null) {
            callback.onError("02", "no such card");
            return 0;
        }
        progress(progressCallback);
        if (APPLIED.equals(card.status)) {
            card.status = DOWNLOADED;
        }
        answer(callback, null);
        return 0;
    }

    public synchronized int deleteUniteApp(UniteAppDeleteRequestParams params, TsmCallback callback,
            TsmProgressCallback progressCallback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        Card card = find(params.getAppId());
        if (card == null) {
            callback.onError("02", "no such card");
            return 0;
        }
        progress(progressCallback);
        cards.remove(card.mpanId);
        if (card.appId.equals(defaultAppId)) {
            defaultAppId = null;
        }
        answer(callback, null);
        return 0;
    }

    /**
     * Makes a new activation code for the card and "sends it by SMS": the stand-in writes it to
     * the log, as the bank's text message would carry it.
     */
    public synchronized int getActiveCode(GetActiveCodeRequestParams params, TsmCallback callback)
            throws RemoteException {
        if (!connected) {
            return -1;
        }
        Card card = find(params.getCardNo());
        if (card == null) {
            card = find(params.getAppId());
        }
        if (card == null || APPLIED.equals(card.status)) {
            callback.onError("02", "no downloaded card");
            return 0;
        }
        card.activeCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
        Log.i(TAG, "SMS activation code for card " + card.mpanId + ": " + card.activeCode);
        answer(callback, new GetSMSAuthCodeResult(new SMSAuthCodeInfo("*******" + last4(card.pan))));
        return 0;
    }

    /** Activates the card when the code is the last one made for it. */
    public synchronized int activateUniteCard(UniteCardActiveRequestParams params, TsmCallback callback)
            throws RemoteException {
        if (!connected) {
            return -1;
        }
        Card card = find(params.getCardNo());
        if (card == null || card.activeCode == null || !card.activeCode.equals(params.getActiveCode())) {
            callback.onError("03", "wrong activation code");
            return 0;
        }
        card.activeCode = null;
        card.status = ACTIVATED;
        answer(callback, parcelled(UniteCardActiveResult.CREATOR, new Writer() {
            @Override
            public void write(Parcel parcel) {
                parcel.writeString(null);
            }
        }));
        return 0;
    }

    /** The card types of the cards the service keeps. */
    public synchronized int getSupportedCardTypeList(TsmCallback callback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        List<CardTypeListItem> items = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Card card : cards.values()) {
            if (!seen.contains(card.issuerName + card.cardType)) {
                seen.add(card.issuerName + card.cardType);
                items.add(new CardTypeListItem(card.cardType, card.issuerName, ""));
            }
        }
        final CardTypeListItem[] array = items.toArray(new CardTypeListItem[0]);
        answer(callback, parcelled(GetSupportedCardTypeListResult.CREATOR, new Writer() {
            @Override
            public void write(Parcel parcel) {
                parcel.writeTypedArray(array, 0);
            }
        }));
        return 0;
    }

    public synchronized int setDefaultUniteCard(String appId, TsmCallback callback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        Card card = find(appId);
        if (card == null) {
            callback.onError("02", "no such card");
            return 0;
        }
        defaultAppId = card.appId;
        answer(callback, null);
        return 0;
    }

    public synchronized int getDefaultUniteCard(TsmCallback callback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        answer(callback, new GetDefaultCardResult(defaultAppId));
        return 0;
    }

    /** No key is exchanged with the device here; the answer carries none. */
    public synchronized int exchangeBleKey(BleKeyExchangeRequestParams params, TsmCallback callback)
            throws RemoteException {
        if (!connected) {
            return -1;
        }
        answer(callback, new BleKeyExchangeResult());
        return 0;
    }

    /** The stand-in holds no keys, so it encrypts nothing. */
    public synchronized int encryptData(EncryptDataRequestParams params, TsmCallback callback)
            throws RemoteException {
        if (!connected) {
            return -1;
        }
        callback.onError("04", "not supported");
        return 0;
    }

    /** The stand-in holds no keys, so it runs no TSM command. */
    public synchronized int executeCmd(ExecuteCmdRequestParams params, TsmCallback callback,
            TsmProgressCallback progressCallback) throws RemoteException {
        if (!connected) {
            return -1;
        }
        callback.onError("04", "not supported");
        return 0;
    }

    private interface Writer {
        void write(Parcel parcel);
    }

    /** Builds a result whose fields the SDK lets only a Parcel fill. */
    private static <T> T parcelled(Parcelable.Creator<T> creator, Writer writer) {
        Parcel parcel = Parcel.obtain();
        try {
            writer.write(parcel);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static void answer(TsmCallback callback, Parcelable result) throws RemoteException {
        Bundle bundle = new Bundle();
        if (result != null) {
            bundle.putParcelable("result", result);
        }
        callback.onResult(bundle);
    }

    private static void progress(TsmProgressCallback progressCallback) throws RemoteException {
        if (progressCallback != null) {
            for (int percent = 0; percent <= 100; percent += 50) {
                progressCallback.onProgress(percent);
            }
        }
    }

    /** A card by virtual card id, virtual card number or application id. */
    private Card find(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (Card card : cards.values()) {
            if (id.equals(card.mpanId) || id.equals(card.mpan) || id.equals(card.appId)) {
                return card;
            }
        }
        return null;
    }

    private static boolean named(Card card, String[] ids) {
        boolean anyId = false;
        if (ids != null) {
            for (String id : ids) {
                if (!TextUtils.isEmpty(id)) {
                    anyId = true;
                    if (id.equals(card.appId) || id.equals(card.mpanId)) {
                        return true;
                    }
                }
            }
        }
        return !anyId;
    }

    /** 13 to 19 digits; UnionPay numbers do not all carry a Luhn check digit. */
    private static boolean isCardNumber(String number) {
        return number != null && number.matches("\\d{13,19}");
    }

    private static String luhnComplete(String digits) {
        int check = (10 - luhnSum(digits + "0") % 10) % 10;
        return digits + check;
    }

    private static int luhnSum(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum;
    }

    private static String last4(String number) {
        return number.length() > 4 ? number.substring(number.length() - 4) : number;
    }
}
