/*
 * Receives messages from the GeTui push manager as a PushObserver, logs their type, parameters and
 * time, and passes each one to PushMessageHandler2.
 */
package com.telnero.ecard.view.message.push;

import android.content.Context;

import com.telnero.ecard.framework.pushmanager.GeTuiPushManager;
import com.telnero.ecard.framework.pushmanager.bean.PushMessageBean;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.message.push.PushMessageHandler2;

public class PushMessageReceiver implements GeTuiPushManager.PushObserver {
    @Override
    public void onPushMessage(Context context, PushMessageBean pushMessageBean) {
        String alertMessage = "PushMessageType:" + pushMessageBean.messagetype +"\n\n "+
                "messageContent = " + pushMessageBean.params +"\n\n "+
                "dateTime = " + pushMessageBean.dateTime;
        Logger.info("SnsPushMessageXGReceiver","SnsPushMessageXGReceiver -->> alertMessage = " + alertMessage);
        // A new handler is built for every message with the given context, so no handler state
        // carries over between messages.
        PushMessageHandler2 handler = new PushMessageHandler2(context);
        handler.handleMessage(pushMessageBean);
    }
}
