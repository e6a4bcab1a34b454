/*
 * Turns push messages into local card changes and sync requests. onPushMessage picks a handler by
 * message type; each handler parses the JSON params, may soft-delete a local card or store a
 * CardDetail with the card id as its title, and then asks SyncLauncher to start a "mycard",
 * "contacts", "remarkmerge" or "functioncard" sync with a BaseBean whose flags select the work. A
 * JSONException in any handler is printed and the message is dropped.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telnero.ecard.framework.pushmanager.GeTuiPushManager;
import com.telnero.ecard.framework.pushmanager.bean.PushMessageBean;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.cards.TimestampedCardModel;
import com.telnero.ecard.model.cards.group.CardDetail;
import com.telnero.ecard.view.cards.utils.CardUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSyncReceiver implements GeTuiPushManager.PushObserver{

	
	private void syncFunctionCards(Context context){
		SyncLauncher.startSyncWithData(context, "functioncard", null);
	}


	/**
	 * Only messages with both vcardid and modifedtime are handled per card; an operation passed in
	 * takes precedence over the one in the message. A delete soft-removes a card that exists
	 * locally, while add or modify acts only when the push time is newer, e.g. local 1000 ms and
	 * push 2000 ms leads to a sync request.
	 */
	private void handleVcardPush(Context context, int pushMsgId, String messageContent, String operation){
		// 检查是否是我的名片还是朋友名片
		try {
			JSONObject msgContent = new JSONObject(messageContent);
			if(msgContent.has("vcardid") && msgContent.has("modifedtime")){
				String vcardId = msgContent.getString("vcardid");
				String modifedtime = msgContent.getString("modifedtime");
				long modifytime = DeviceUtil.parseTimeToMillis(modifedtime);
				if(TextUtils.isEmpty(operation)){
					if(msgContent.has("operation")){
						operation = msgContent.getString("operation");
					}
				}

				CardModel cardModel = new CardModel(context);
				CardInfo cardInfo = cardModel.findCardByServerId(vcardId);

				if(cardInfo == null)
					cardInfo = new CardInfo();

				if(msgContent.has("cardtype") && msgContent.getString("cardtype").startsWith("true")){
					cardInfo.setPrimary(true);
				}

				long localModifedTime = cardInfo.getModifyTime();

				if(cardInfo.getId() > 0 && "delete".equals(operation)){//delete
					cardModel.removeCardSoft(cardInfo);
				} else if("add".equals(operation) || "modify".equals(operation)) {// add modify event
					if(localModifedTime < modifytime) {
						Logger.debug("PushMessageReceiver", "downloadCardByPush vcardId ="+vcardId);
						Logger.debug("PushMessageReceiver", "downloadCardByPush need download " + DeviceUtil.formatTimestamp(localModifedTime) + " modifedtime=" + modifedtime);
						// Primary cards go to the "mycard" sync; 8224 is 0x2020, which includes
						// the 0x20 bit that CardSyncManager.putSyncDataToQueue treats as a
						// download by server id.
						if (cardInfo.isPrimary()) {
							BaseBean requestData = new BaseBean(null, vcardId, 8224);
							requestData.setPushMsgId(pushMsgId);
							SyncLauncher.startSyncWithData(context, "mycard", requestData);

						} else {
							// Other cards go to the contacts sync; a new card is first recorded as
							// a CardDetail titled with its id, and a card marked deleted locally
							// is sent with different flags from one that is not.
							if("add".equals(operation)) {
								CardDetail remark = new CardDetail();
								remark.setTitle(vcardId);
								new TimestampedCardModel(context).saveCard(remark);
								BaseBean syncData = new BaseBean(null, vcardId, 16416);
								SyncLauncher.startSyncWithData(context, "contacts", syncData);
							}
							else if ( cardInfo.isDeleted() ) {
								BaseBean requestData = new BaseBean(null, vcardId, 32800);
								SyncLauncher.startSyncWithData(context, "contacts", requestData);

							} else {
								BaseBean requestData = new BaseBean(null, vcardId, 32);
								SyncLauncher.startSyncWithData(context, "contacts", requestData);

							}
						}

					}
				}

			} else if(msgContent.has("types")) {
				SyncLauncher.startSync(context);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * vcardid and uuid are checked independently, so a message carrying both records two
	 * CardDetail entries and starts two contacts syncs.
	 */
	private void handleContactPush(Context context, String messageContent) {
		try {
			JSONObject msgContent = new JSONObject(messageContent);
			if (msgContent.has("vcardid")) {
				String vcardId = msgContent.getString("vcardid");

				CardDetail remark = new CardDetail();
				remark.setTitle(vcardId);
				new TimestampedCardModel(context).saveCard(remark);

				BaseBean requestData = new BaseBean(null, vcardId, 32800);
				SyncLauncher.startSyncWithData(context, "contacts", requestData);

			}
			if (msgContent.has("uuid")) {
				String uuid = msgContent.getString("uuid");

				CardDetail remark = new CardDetail();
				remark.setTitle(uuid);
				new TimestampedCardModel(context).saveCard(remark);

				BaseBean requestData = new BaseBean(null, uuid, 32800);
				SyncLauncher.startSyncWithData(context, "contacts", requestData);

			}

		}catch (JSONException e1) {

			e1.printStackTrace();
		}
	}

	private void handleSelfUuidPush(Context context, String messageContent) {
		try {
			JSONObject msgContent = new JSONObject(messageContent);
			if (msgContent.has("selfuuid")) {
				String selfuuid = msgContent.getString("selfuuid");
				// An empty selfuuid starts no sync.
				if(!TextUtils.isEmpty(selfuuid)) {
					BaseBean requestData = new BaseBean(null, selfuuid, 32);
					SyncLauncher.startSyncWithData(context, "contacts", requestData);

				}
			}
		} catch(JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * getString throws for any missing field, so a message without clientid, cardid or module
	 * saves nothing and starts no sync. Otherwise both a contacts sync and a remarkmerge sync are
	 * requested for the same card id.
	 */
	private void handleRemarkMerge(Context context,String messageContent) {
		CardDetail remark= new CardDetail();
		try {
			JSONObject obj = new JSONObject(messageContent);
			remark.setSubtitle(obj.getString("clientid"));
			remark.setTitle(obj.getString("cardid"));
			remark.setNote(obj.getString("module"));
			if(null!=remark){
				new TimestampedCardModel(context).saveCard(remark);

				BaseBean requestData=new BaseBean(null,remark.getTitle(),16416);
				SyncLauncher.startSyncWithData(context,"contacts",requestData);

				BaseBean requestdata=new BaseBean(null,remark.getTitle(), 20481);
				SyncLauncher.startSyncWithData(context,"remarkmerge",requestdata);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Known cards whose status is neverhandle or cancelhandle are ignored. Unlike handleVcardPush,
	 * a modify here requests a sync without comparing modification times.
	 */
	private void handleScanCardPush(Context context, int pushMsgId, String messageContent, String operation) {
		try {
			JSONObject msgContent = new JSONObject(messageContent);
			if(msgContent.has("vcardid")){
				String vcardId = msgContent.getString("vcardid");

				CardModel cardModel = new CardModel(context);
				CardInfo cardInfo = cardModel.findCardByServerId(vcardId);

				if(cardInfo == null)
					cardInfo = new CardInfo();
				else {
					if("neverhandle".equals(cardInfo.getStatus()) || "cancelhandle".equals(cardInfo.getStatus()))
					{
						// not in handling state
						Logger.debug("PushMessageReceiver", "not in handling state");
						return ;
					}
				}

				if(cardInfo.getId() > 0  && "delete".equals(operation)) {//delete
					cardModel.removeCardSoft(cardInfo);

					if(cardInfo.isHidden()) {
						CardUtils.openHomeCardOrAdd(context);
					}

				} else if("modify".equals(operation)) {
					Logger.debug("PushMessageReceiver", "downloadScanCardByPush vcardId =" + vcardId);

					if (cardInfo.isPrimary()) {
						BaseBean requestData = new BaseBean(null, vcardId, 8224);
						requestData.setPushMsgId(pushMsgId);
						SyncLauncher.startSyncWithData(context, "mycard", requestData);

					} else {
						CardDetail remark = new CardDetail();
						remark.setTitle(vcardId);
						new TimestampedCardModel(context).saveCard(remark);

						BaseBean requestData = new BaseBean(null, vcardId, 16416);
						SyncLauncher.startSyncWithData(context, "contacts", requestData);

					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPushMessage(Context context, PushMessageBean messageBean) {
		Logger.error("PushMessageReceiver", "enter onMessageReceive type:" + messageBean.messagetype + " id:" + messageBean.id + " messageContent:" + messageBean.params);
		int messageType = messageBean.messagetype;
		String messageContent = messageBean.params;
		switch (messageType) {
		case 257:
		case 262:
			handleContactPush(context, messageContent);
			break;
		case 120:
			handleVcardPush(context, messageBean.id, messageContent, null);
			break;
		case 116:
            // Starts the DataClean service by action, restricted to this app's package.
            context.startService(new Intent("com.telnero.ecard.DataClean").setPackage(context.getPackageName()));
			break;

		case 100:
		case 101:
			handleScanCardPush(context, messageBean.id, messageContent, "modify");
			break;
		case 102:
			handleScanCardPush(context, messageBean.id, messageContent, "delete");
			break;
        case 112:
			handleRemarkMerge(context,messageContent);
			break;
		case 113:
			handleSelfUuidPush(context, messageContent);
			break;

        case 290:
            syncFunctionCards(context);
            break;

		default:
			break;
		}
	}
}
