/*
 * Receives the TSM service's binder replies for one request type, fixed when the callback is
 * built, and passes each reply on to an Android Handler. On success, onResult sets the class
 * loader for the result type under the bundle key "result" and reads that object for selected
 * types. It copies some values into the UnionSession or SessionKeyStore singletons, logs details,
 * and then sends the bundle. On failure, onError sends a text message instead. Both paths carry
 * the request type as arg1, and they differ by the message's what value: 0 for a result and 1 for
 * an error.
 */
package com.unionpay.blepayservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.unionpay.tsmservice.data.AppApplyDeleteRecord;
import com.unionpay.tsmservice.data.AppUniteApplyRecord;
import com.unionpay.tsmservice.data.CardTypeListItem;
import com.unionpay.tsmservice.data.CheckBinCodeInfo;
import com.unionpay.tsmservice.data.TransRecord;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.data.VirtualCardInfo;
import com.unionpay.tsmservice.result.AppDownloadApplyResult;
import com.unionpay.tsmservice.result.BleKeyExchangeResult;
import com.unionpay.tsmservice.result.CheckBinCodeResult;
import com.unionpay.tsmservice.result.ECashTopUpResult;
import com.unionpay.tsmservice.result.EncryptDataResult;
import com.unionpay.tsmservice.result.ExchangeKeyResult;
import com.unionpay.tsmservice.result.GetAccountBalanceResult;
import com.unionpay.tsmservice.result.GetAccountInfoResult;
import com.unionpay.tsmservice.result.GetActivityApplyDeleteResult;
import com.unionpay.tsmservice.result.GetActivityUniteApplyResult;
import com.unionpay.tsmservice.result.GetAppDetailResult;
import com.unionpay.tsmservice.result.GetAppListResult;
import com.unionpay.tsmservice.result.GetAssociatedAppResult;
import com.unionpay.tsmservice.result.GetCardInfoResult;
import com.unionpay.tsmservice.result.GetDefaultCardResult;
import com.unionpay.tsmservice.result.GetPubKeyResult;
import com.unionpay.tsmservice.result.GetSMSAuthCodeResult;
import com.unionpay.tsmservice.result.GetSeAppListResult;
import com.unionpay.tsmservice.result.GetSeIdResult;
import com.unionpay.tsmservice.result.GetSupportedCardTypeListResult;
import com.unionpay.tsmservice.result.GetTransElementsResult;
import com.unionpay.tsmservice.result.GetTransRecordResult;
import com.unionpay.tsmservice.result.GetUniteAppListResult;
import com.unionpay.tsmservice.result.InitResult;
import com.unionpay.tsmservice.result.UniteCardActiveResult;
import com.unionpay.tsmservice.union.TsmActivity;
import com.unionpay.tsmservice.union.UnionSession;

import java.util.List;

public class BleResultCallback extends com.unionpay.tsmservice.TsmCallback.Stub {
	/**
	 * Destination of every message sent by this callback; the looper it is bound to decides which
	 * thread handles the reply.
	 */
	private Handler handler;
	/**
	 * Set once per instance; it selects the branch in onResult and is sent as arg1 so the handler
	 * can tell replies from different requests apart.
	 */
	private int requestType;
	/**
	 * Taken from the UnionSession singleton at construction; several branches store reply data
	 * here for later steps to read.
	 */
	private UnionSession tsmManager;

	public BleResultCallback(int requestType, Handler handler) {
		this.requestType = requestType;
		this.handler = handler;
		tsmManager = UnionSession.getInstance();
	}

	/**
	 * Reports failure as what=1 with obj set to the code and description joined by a colon, e.g.
	 * err "E01" and desc "timeout" give "E01:timeout". The logged elapsed time is counted from the
	 * static TsmActivity.taskStartTime.
	 */
	@Override
	public void onError(String err, String desc) throws RemoteException {
        Log.i("BLETEST", "onError_end_time: " + System.currentTimeMillis());
        Log.i("BLETEST", "onError_spend_time: "
                + (System.currentTimeMillis() - TsmActivity.taskStartTime));
		Log.e("BLETEST", "errorCode:" + err + ", errorDesc:" + desc);
		handler.sendMessage(Message.obtain(handler, 1, requestType, 0, err + ":" + desc));
	}

	/**
	 * After the switch, the bundle itself is sent as what=0 with arg1 set to the request type, not
	 * the object extracted from it.
	 */
	@Override
	public void onResult(Bundle bundle) throws RemoteException {
		Log.i("BLETEST", "====onResult");
        Log.i("BLETEST", "onResult_end_time: " + System.currentTimeMillis());
        Log.i("BLETEST", "onResult_spend_time: "
                + (System.currentTimeMillis() - TsmActivity.taskStartTime));
		switch (this.requestType) {
		case 1006:
			// A bundle received over binder keeps its contents parcelled, so the loader of the
			// result class must be set before the Parcelable under "result" can be rebuilt by
			// whoever reads it.
			bundle.setClassLoader(AppDownloadApplyResult.class.getClassLoader());
			break;
		case 1021:
			bundle.setClassLoader(ExchangeKeyResult.class.getClassLoader());
			// This lookup relies on the class loader set on the line above to rebuild the
			// ExchangeKeyResult.
			ExchangeKeyResult keyCache = (ExchangeKeyResult) bundle.get("result");
			// The key from the result is handed to the same shared object that case 1020 uses,
			// here through setSessionKey().
			com.unionpay.tsmservice.SessionKeyStore.getInstance().setSessionKey(keyCache.getSessionKey());
			break;
		case 1000:
			bundle.setClassLoader(InitResult.class.getClassLoader());
			InitResult result = (InitResult) bundle.get("result");
			// A null InitResult leaves the session's update info unchanged.
			if (result != null) {
				// Each later reply of this type overwrites the update info held by the session.
				tsmManager.setUpdateInfo(result.getUpdateInfo());
			}
			break;
		case 1019:
			bundle.setClassLoader(GetSeIdResult.class.getClassLoader());
			GetSeIdResult seid = (GetSeIdResult) bundle.get("result");
			Log.e("BLETEST", "result seid:" + seid.getSeId());
			break;
		case 1003:
			bundle.setClassLoader(GetSMSAuthCodeResult.class.getClassLoader());
			GetSMSAuthCodeResult smscode = (GetSMSAuthCodeResult) bundle.get("result");
			Log.e("BLETEST", "getSMSAuthCodeResult:" + smscode);
			break;
		case 1014:
			bundle.setClassLoader(GetSeAppListResult.class.getClassLoader());
			GetSeAppListResult list = (GetSeAppListResult) bundle.get("result");
			// Only the length is logged; the list itself reaches the handler inside the bundle.
			Log.e("BLETEST", "se app list length " + list.getAppList().length);
			break;
		case 1009:
			bundle.setClassLoader(GetAppListResult.class.getClassLoader());
			break;
		case 1010:
			bundle.setClassLoader(GetAppDetailResult.class.getClassLoader());
			GetAppDetailResult appdetail = (GetAppDetailResult) bundle.get("result");
			Log.e("BLETEST", "getAppDetailResult:" + appdetail);
			break;
		case 1002:
			bundle.setClassLoader(GetTransElementsResult.class.getClassLoader());
			GetTransElementsResult elements = (GetTransElementsResult) bundle.get("result");
			Log.e("BLETEST", "getDebitElements:" + elements.getDebitElements().length);
			Log.e("BLETEST", "getCreditElements:" + elements.getCreditElements().length);
			break;
		case 1018:
			bundle.setClassLoader(ECashTopUpResult.class.getClassLoader());
			ECashTopUpResult cashTopUp = (ECashTopUpResult) bundle.get("result");
			Log.e("BLETEST", "ECashTopUP: balance(" + cashTopUp.getBalance() + "),overdraw("
					+ cashTopUp.getOverdraw() + ")");
			break;
		case 1004:
			bundle.setClassLoader(GetAccountInfoResult.class.getClassLoader());
			break;
		case 1005:
			bundle.setClassLoader(GetAccountBalanceResult.class.getClassLoader());
			GetAccountBalanceResult getAccountBanlanceResult = (GetAccountBalanceResult) bundle
					.get("result");
			Log.e("BLETEST", "AccountBanlance:" + getAccountBanlanceResult.getBalance().getAmount());
			break;
		case 1017:
			bundle.setClassLoader(GetTransRecordResult.class.getClassLoader());
			GetTransRecordResult getTransRecordResult = (GetTransRecordResult) bundle
					.get("result");
			Log.e("BLETEST", "TransRecord:" + getTransRecordResult.getTransRecords().length);
			// Logs the amount, time, type and merchant name of each record; an empty array logs
			// only the count 0.
			for (TransRecord record : getTransRecordResult.getTransRecords()) {
				Log.e("BLETEST", "amount:" + record.getAmount() + ",time:" + record.getTime() + ",type:"
						+ record.getType() + ",name:" + record.getMerchantName());
			}
			break;
		case 1030:
		    bundle.setClassLoader(CheckBinCodeResult.class.getClassLoader());
			// The session receives the protocol URL through setCardPan, the card type through
			// setCardCategory, and the whole info object through setBinCodeInfo.
			CheckBinCodeInfo binCodeInfo = ((CheckBinCodeResult) bundle.get("result")).getCheckBinCodeInfo();
		    tsmManager.setCardPan(binCodeInfo.getProtocolUrl());
		    tsmManager.setCardCategory(binCodeInfo.getCardType());
		    
		    tsmManager.setBinCodeInfo(binCodeInfo);
		    
            Log.i("BLETEST", "checkbincode返回结果，银行名称：" + binCodeInfo.getIssuerName());
            Log.i("BLETEST", "checkbincode返回结果，卡片类型：" + binCodeInfo.getCardType());
            Log.i("BLETEST", "checkbincode返回结果，银行图标logo-URL：" + binCodeInfo.getIconUrl());
            Log.i("BLETEST", "checkbincode返回结果，银行协议URL：" + binCodeInfo.getProtocolUrl());
		    
			break;
		case 1015:
			bundle.setClassLoader(GetDefaultCardResult.class.getClassLoader());
			break;
		case 1024:
			bundle.setClassLoader(GetCardInfoResult.class.getClassLoader());
			VirtualCardInfo[] cardinfos = ((GetCardInfoResult) bundle.get("result")).getVirtualCardInfo();
			int size = cardinfos.length;
			Log.e("BLETEST", "getcardinfo(virtualcardinfo size): " + size);
			// Card numbers go through maskCardNo, so only their last four characters are logged;
			// balances are logged unchanged.
			for (int i = 0; i < size; i++) {
				VirtualCardInfo info = cardinfos[i];
				Log.e("BLETEST", i + ",virtualCardInfo getBalance:" + info.getBalance());
				Log.e("BLETEST", i + ",virtualCardInfo getCardNo:" + maskCardNo(info.getCardNo()));

			}
			break;
		case 1001:
			bundle.setClassLoader(GetAssociatedAppResult.class.getClassLoader());
			break;
		case 1023:
			bundle.setClassLoader(EncryptDataResult.class.getClassLoader());
			List<String> encryptDatas = ((EncryptDataResult) bundle.get("result")).getEncryptData();
			int encrypts = encryptDatas.size();
			// Logs each encrypted string with its index; an empty list logs nothing.
			for (int i = 0; i < encrypts; i++) {
				Log.e("BLETEST", i + ",encryptData:" + encryptDatas.get(i));
			}
			break;
		case 1032:
			bundle.setClassLoader(GetUniteAppListResult.class.getClassLoader());
			UniteAppDetail[] uniteAppList = ((GetUniteAppListResult) bundle.get("result")).getUniteAppList();
			// The list is stored before the null and length check, so a null or empty list still
			// replaces what the session held.
			tsmManager.setAppDetails(uniteAppList);
			if (uniteAppList != null && uniteAppList.length > 0) {
				for (UniteAppDetail appDetail : uniteAppList) {
					Log.i("BLETEST", "appid:" + appDetail.getAppId());
					Log.i("BLETEST", "应用名称:" + appDetail.getAppName());
					Log.i("BLETEST", "应用发卡行名称:" + appDetail.getIssuerName());
					Log.i("BLETEST", "卡片类型:" + appDetail.getCardType());
					Log.i("BLETEST", "卡号:" + maskCardNo(appDetail.getMpan()));
					Log.i("BLETEST", "实体卡号:" + maskCardNo(appDetail.getPan()));
					Log.i("BLETEST", "应用状态:" + appDetail.getAppStatus().getStatus());
					Log.i("BLETEST", "热线电话:" + appDetail.getCallCenterNumber());
				}
			}
			break;
		case 1033:
			bundle.setClassLoader(GetSMSAuthCodeResult.class.getClassLoader());
			GetSMSAuthCodeResult authCodeResult = (GetSMSAuthCodeResult) bundle.get("result");
			// Stored even when null, which replaces any earlier SMS result; the mobile number is
			// logged only when a result is present.
			tsmManager.setSmsAuthResult(authCodeResult);
			if (authCodeResult != null) {
				Log.e("TSM", authCodeResult.getAuthCodeInfo().getMobile());
			}
			break;
		case 1031:
			bundle.setClassLoader(GetActivityUniteApplyResult.class.getClassLoader());
			AppUniteApplyRecord appActiveInfo = ((GetActivityUniteApplyResult) bundle.get("result"))
					.getAppUniteApplyRecord();

			// The mpan id becomes the session's card id and the app id its app identifier, stored
			// with the whole record so later requests can refer to this card.
			tsmManager.setCardId(appActiveInfo.getMpanId());
			tsmManager.setAppIdentifier(appActiveInfo.getAppId());
			tsmManager.setApplyRecord(appActiveInfo);


			Log.i("BLETEST", "实体卡号：" + maskCardNo(appActiveInfo.getPan()));
			Log.i("BLETEST", "申卡结果：" + appActiveInfo.getApplyResult());
			Log.i("BLETEST", "mpanid：" + appActiveInfo.getMpanId());
			Log.i("BLETEST", "设备卡号：" + maskCardNo(appActiveInfo.getMpan()));
			Log.i("BLETEST", "appid：" + appActiveInfo.getAppId());
			Log.i("BLETEST", "卡片图标：" + appActiveInfo.getCardIcon());
			break;

		case 1028:


			bundle.setClassLoader(GetActivityApplyDeleteResult.class.getClassLoader());

			// This branch only logs the delete record's AID, app version and status; nothing is
			// stored in the session.
			AppApplyDeleteRecord appUniteApplyDeleteRecord = ((GetActivityApplyDeleteResult) bundle.get("result")).getAppApplyDeleteRecord();
			Log.e("BLETEST", "CALLBACK_ACTIVITY_APPLY_DELETE*******************" + appUniteApplyDeleteRecord.getAppId().getAppAid());
			Log.e("BLETEST", "CALLBACK_ACTIVITY_APPLY_DELETE*******************" + appUniteApplyDeleteRecord.getAppId().getAppVersion());
			Log.e("BLETEST", "CALLBACK_ACTIVITY_APPLY_DELETE*******************" + appUniteApplyDeleteRecord.getStatus());
			break;
		case 1034:
			bundle.setClassLoader(UniteCardActiveResult.class.getClassLoader());
			break;
		case 1027:
			bundle.setClassLoader(BleKeyExchangeResult.class.getClassLoader());
			// Only the class loader is set here; no field of the result is read.
			Log.i("BLETEST", "==执行完成");
			break;
		case 1020:
			bundle.setClassLoader(GetPubKeyResult.class.getClassLoader());
			GetPubKeyResult pubKeyResult = (GetPubKeyResult) bundle.get("result");
			Log.e("BLETEST", "GetPubKeyResult key:" + pubKeyResult.getPubKey());
			// The public key is handed to the shared object through setPublicKey(), the counterpart
			// of the setSessionKey() call in case 1021.
			com.unionpay.tsmservice.SessionKeyStore.getInstance().setPublicKey(pubKeyResult.getPubKey());
			break;
		case 1038:
			// No class loader is set for this type, so the bundle is forwarded as it was received.
			Log.i("BLETEST", "收到CALLBACK_EXECUTE_CMD");
			
			break;
		case 1037:
            bundle.setClassLoader(GetSupportedCardTypeListResult.class.getClassLoader());
            CardTypeListItem[] typeItems = ((GetSupportedCardTypeListResult) bundle
                    .get("result")).getCardTypeList();
            // As with the app list, the array is stored before it is checked, so a null or empty
            // array replaces the previous items.
            tsmManager.setCardTypeItems(typeItems);
            if (typeItems != null && typeItems.length > 0) {
                for (CardTypeListItem item : typeItems) {
                    Log.i("BLETEST", "发卡行图标url" + item.getIconUrl());
                    Log.i("BLETEST", "卡片类型:" + item.getCardType());
                    Log.i("BLETEST", "应用发卡行名称:" + item.getIssuerName());
                }
            }
            break;
		// Request types not listed here get no class loader and no extraction, but still reach the
		// handler below.
		default:
			break;
		}
		Log.e("BLETEST", "result:" + bundle);
		// The handler receives this same Bundle object, together with the class loader set on it
		// above.
		handler.sendMessage(Message.obtain(handler, 0, requestType, 0, bundle));
	}

	/**
	 * Reduces any value's toString() to four stars plus its last four characters:
	 * "6222021234567890" becomes "****7890", "1234" or anything shorter becomes "****", and null
	 * becomes the text "null".
	 */
	public static String maskCardNo(Object cardNo) {
		if (cardNo == null) {
			return "null";
		}
		String s = cardNo.toString();
		int n = s.length();
		return n <= 4 ? "****" : "****" + s.substring(n - 4);
	}

}
