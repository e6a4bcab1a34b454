package com.telnero.ecard.model.message.push;

import android.content.Context;

import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.pushmanager.bean.PushMessageBean;
import com.telnero.ecard.framework.util.Logger;

/**
 * Dispatches a push message by its messagetype to the PushMessageHandler method that turns it
 * into a conversation, a notification or a card change. 231 (pulse notice) and 1009 (unread
 * count changed) are the types the code names elsewhere; the other numbers below are this
 * dispatcher's table, and a sender (the stand-in server) uses the same ones. Types handled by
 * other observers (PushSyncReceiver, MyselfPushObserver) are ignored here.
 */
public class PushMessageHandler2 {
    public static final int FRIEND_APPLY = 201;
    public static final int FRIEND_AGREE = 202;
    public static final int QR_SCAN_EXCHANGE_STATUS = 203;
    public static final int FRIEND_CARD_UPDATE = 204;
    public static final int REMARK_REMINDER = 205;
    public static final int MAIN_TASK_CREATE = 206;
    public static final int BUSINESS_CARD_FAILED = 207;
    public static final int BUSINESS_CARD_CERTIFIED = 208;
    public static final int ONLINE_SERVICE_NOTICE = 209;
    public static final int ORANGE_PULSE_NOTICE = 231;
    public static final int ORANGE_PULSE_DELETE = 232;
    public static final int ORANGE_PULSE_UPDATE = 233;
    public static final int CLEAR_ORANGE_DATA = 240;
    public static final int COMPLIMENTARY_TIME = 241;
    public static final int PERSONAL_PAGE_UPDATE = 242;
    public static final int BACKGROUND_SEAL_REMINDER = 243;
    public static final int IMPORT_CONTACT_REMINDER = 244;
    public static final int UNBIND_ORANGE_REMINDER = 245;
    public static final int CONNECTIONS_TO_SECRETARY = 250;
    public static final int FIND_YOUR_BUSINESS_CARD = 251;
    public static final int MEMBERS_DUE_TO_REMIND = 252;
    public static final int ABNORMAL_VCARD_REMIND = 253;
    public static final int REGISTER_NOTIFICATION = 254;
    public static final int MY_FRIEND_IN_CITY = 255;
    public static final int UNREAD_COUNT_CHANGED = 1009;

    private static final String TAG = "PushMessageHandler2";

    private final PushMessageHandler handler;

    public PushMessageHandler2(Context context) {
        this.handler = new PushMessageHandler(context);
    }

    public void handleMessage(PushMessageBean bean) {
        if (bean.messagetype == UNREAD_COUNT_CHANGED) {
            // the conversation lists and the unread badge refresh on this code
            MessageDispatcher.getInstance().dispatch(268451874, null);
        } else {
            assignMessage(bean);
        }
    }

    public void assignMessage(PushMessageBean bean) {
        int id = bean.id;
        String params = bean.params;
        String time = bean.dateTime;
        Logger.debug(TAG, "assignMessage type = " + bean.messagetype + ", id = " + id);
        switch (bean.messagetype) {
            case FRIEND_APPLY:
                handler.receiveFriendApply(id, params, time);
                break;
            case FRIEND_AGREE:
                handler.receiveFriendAgree(id, params, time);
                break;
            case QR_SCAN_EXCHANGE_STATUS:
                handler.receiveQrScanExchangeStatus(id, params, time);
                break;
            case FRIEND_CARD_UPDATE:
                handler.receiveFriendCardUpdate(id, params, time);
                break;
            case REMARK_REMINDER:
                handler.receiveRemarkReminder(id, params, time);
                break;
            case MAIN_TASK_CREATE:
                handler.receiveMainTaskCreate(id, params, time);
                break;
            case BUSINESS_CARD_FAILED:
                handler.receiveBusinessCardFailed(id, params, time);
                break;
            case BUSINESS_CARD_CERTIFIED:
                handler.receiveBusinessCardCertificationSuccess(id, params, time, bean.isShowNotify);
                break;
            case ONLINE_SERVICE_NOTICE:
                handler.receiveOnlineServiceNotice(id, params, time);
                break;
            case ORANGE_PULSE_NOTICE:
                handler.receiveOrangePulseNotice(id, params, time, false);
                break;
            case ORANGE_PULSE_DELETE:
                handler.receiveOrangePulseDelete(id, params, time);
                break;
            case ORANGE_PULSE_UPDATE:
                handler.receiveOrangePulseUpdate(id, params, time);
                break;
            case CLEAR_ORANGE_DATA:
                handler.receiveClearOrangeData(id, params, time);
                break;
            case COMPLIMENTARY_TIME:
                handler.receiveComplimentaryTime(id, params, time);
                break;
            case PERSONAL_PAGE_UPDATE:
                handler.receivePersonalPageUpdate(id, params, time);
                break;
            case BACKGROUND_SEAL_REMINDER:
                handler.receiveBackgroundSealReminder(id, params, time);
                break;
            case IMPORT_CONTACT_REMINDER:
                handler.receiveImportContactReminder(id, params, time);
                break;
            case UNBIND_ORANGE_REMINDER:
                handler.receiveUnbindOrangeReminder(id, params, time);
                break;
            case CONNECTIONS_TO_SECRETARY:
                handler.receiveConnectionsToSmallSecretary(id, params, time);
                break;
            case FIND_YOUR_BUSINESS_CARD:
                handler.receiveFindYourBusinessCard(id, params, time);
                break;
            case MEMBERS_DUE_TO_REMIND:
                handler.receiveMembersDueToRemind(id, params, time);
                break;
            case ABNORMAL_VCARD_REMIND:
                handler.receiveAbnormalVCardRemind(id, params, time);
                break;
            case REGISTER_NOTIFICATION:
                handler.receiveRegisterNotification(id, params, time);
                break;
            case MY_FRIEND_IN_CITY:
                handler.receiveMyFriendInCity(id, params, time);
                break;
            case UNREAD_COUNT_CHANGED:
                handleMessage(bean);
                break;
            default:
                break;
        }
    }
}
