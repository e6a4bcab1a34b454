/*
 * Handles callbacks from the GeTui push SDK. Every transmitted message is acknowledged to the SDK
 * first. Its payload is then parsed as JSON and sent either to a login check or on to CoreService.
 * A newly issued client id is uploaded as the device push token. Both the login check and the
 * token upload run only when the stored login data, read fresh from LoginDataReader on each
 * callback, has status 0. The other callbacks only log.
 */
package com.telnero.ecard.framework.services;

import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.telnero.ecard.framework.pushmanager.GeTuiPushManager;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.login.LoginModel;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiIntentService extends GTIntentService {

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
		Logger.error("jdoe_GeTuiIntentService", "onReceiveCommandResult -> ");

	}

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        byte[] payload = gtTransmitMessage.getPayload();
        String taskId = gtTransmitMessage.getTaskId(); // 第三方自己的回复ID
        String messageId = gtTransmitMessage.getMessageId();// 第三方自己的回复ID
        Logger.debug("jdoe_GeTuiIntentService", "PushConsts.GET_MSG_DATA payload " + Arrays.toString(payload) + " taskid is " + taskId + " messageid " + messageId);

        // Feedback is sent before the payload is checked, so empty or unparsable messages are
        // still acknowledged; 90001 is passed as the feedback action code.
        boolean isFeedbackSuccess = PushManager.getInstance().sendFeedbackMessage(context, taskId, messageId, 90001);
        Logger.debug("jdoe_GeTuiIntentService", "第三方回执接口调用" + (isFeedbackSuccess ? "成功" : "失败"));

        if (payload == null || payload.length == 0) {
            return;
        }
        // Decodes the bytes with the platform default charset.
        String customContent = new String(payload);
        Logger.debug("jdoe_GeTuiIntentService", "receiver payload : " + customContent);
        try {
            // Non-JSON text makes this throw; the catch below only prints the trace, so the
            // message is dropped.
            JSONObject obj = new JSONObject(customContent);
            Logger.error("jdoe_GeTuiIntentService", "onReceive customContent is " + obj.toString());
            // Payloads without a messagetype field are ignored entirely.
            if (obj.has("messagetype")) {
                // 消息类型 286 交由登录模型处理，其余消息分发给 CoreService
                if (obj.getInt("messagetype") == 286) {
                    ItemEntity loginInfo = LoginDataReader.loadLoginData(context);
                    if (loginInfo.getStatus() == 0) {
                        LoginModel model = new LoginModel();
                        // A missing devicetype field throws JSONException here, and the login
                        // check is skipped.
                        model.startLoginCheck(context.getApplicationContext(), obj.getString("devicetype"), 0);
                    }
                } else {
                    // messagetype is read as a string here and parsed back to int in
                    // dispatchPushMessage, so it and id must hold decimal integers after trimming,
                    // e.g. "12" and " 7 " become 12 and 7; a non-numeric value throws
                    // NumberFormatException, which the JSONException catch does not cover.
                    dispatchPushMessage(context, obj.getString("messagetype").trim(), obj.getString("id").trim());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dispatchPushMessage(Context context, String messageType, String id) {
        int value = Integer.parseInt(messageType);
        int key = Integer.parseInt(id);
        Logger.error("jdoe_GeTuiIntentService", "enter assignPushMessage value:"
                + value + " id:" + key);
        // The type and id travel as int extras, tagged with the ASSIGN_PUSH_MESSAGE key_event so
        // CoreService can tell this start request from others.
        Intent intent = new Intent(context, CoreService.class);
        intent.putExtra("push_message_type", value);
        intent.putExtra("push_message_id", key);
        intent.putExtra("key_event", "com.telnero.ecard.action.ASSIGN_PUSH_MESSAGE");
        // Each push issues its own startService, so a running CoreService receives one
        // onStartCommand per message.
        startService(intent);
    }

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		Logger.error("jdoe_GeTuiIntentService", "onReceiveOnlineState -> online = " + online);

	}

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		Logger.error("jdoe_GeTuiIntentService", "onReceiveServicePid -> pid = " + pid);

	}

	/**
	 * 接收cid
	 */
	@Override
	public void onReceiveClientId(Context context, String clientId) {
		Logger.error("jdoe_GeTuiIntentService", "onReceiveClientId -> clientid = " + clientId);
		Logger.info("jdoe_GeTuiIntentService", "PushConsts.GET_CLIENTID cid " + clientId);
        ItemEntity loginInfo = LoginDataReader.loadLoginData(context);
        Logger.info("jdoe_GeTuiIntentService", "ConnectionReceiver  accountInfo.getStatus() " + loginInfo.getStatus());
        // The token is uploaded only for status 0; otherwise the client id is just logged.
        if (0 == loginInfo.getStatus()) {
            GeTuiPushManager.getInstance().uploadDevicePushToken(clientId);
        }
	}
}
