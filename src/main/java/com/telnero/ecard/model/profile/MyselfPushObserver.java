/*
 * Push observer that reacts only to message type 115. It reads clientid from the message's JSON
 * params and, when one is found, creates a MyselfModel with the push's context and calls
 * updateMyselfInfo with that id and true. All other message types are ignored.
 */
package com.telnero.ecard.model.profile;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.framework.pushmanager.GeTuiPushManager;
import com.telnero.ecard.framework.pushmanager.bean.PushMessageBean;
import com.telnero.ecard.framework.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送服务观察者，收到 115 类型的推送消息时刷新我的信息
 */
public class MyselfPushObserver implements GeTuiPushManager.PushObserver {

    private final String tag = "MyselfPushObserver";

    public MyselfPushObserver() {
    }

    @Override
    public void onPushMessage(Context context, PushMessageBean bean) {
        switch (bean.messagetype) {
            case 115:
                String clientId = null;
                clientId = parseClientId(bean.params);
                Logger.debug(tag, "115: clientid = " + clientId);
                if (!TextUtils.isEmpty(clientId)) {
                    MyselfModel myselfModel = new MyselfModel(context);
                    myselfModel.updateMyselfInfo(clientId, true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns null when params is not valid JSON or has no clientid, since getString throws for a
     * missing key; the caller then skips the update.
     */
    private String parseClientId(String params) {
        String clientId = null;
        try {
            JSONObject obj = new JSONObject(params);
            clientId = obj.getString("clientid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clientId;
    }
}
