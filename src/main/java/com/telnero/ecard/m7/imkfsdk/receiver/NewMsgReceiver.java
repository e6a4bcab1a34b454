/*
 * Turns an IMChatManager.NEW_MSG_ACTION broadcast into an entry in the app's online-service
 * conversation. It takes the first message returned by MessageDao.getMessages(1) and skips it when
 * its _id is already among the recorded identity ids or its unread field is empty or non-numeric.
 * Otherwise it fills a ConversationInfo, raises the unread count, hands a type 1009 push bean to
 * PushMessageHandler2 and inserts the conversation through MessageManager. When ChatActivity is on
 * top it also sends a refresh broadcast; otherwise it adds an id to static background bookkeeping.
 */
package com.telnero.ecard.m7.imkfsdk.receiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.moor.imkf.IMChatManager;
import com.moor.imkf.db.dao.MessageDao;
import com.moor.imkf.model.entity.FromToMessage;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.pushmanager.bean.PushMessageBean;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.m7.imkfsdk.chat.entity.ConversationInfo;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.model.message.push.PushMessageHandler2;

import java.util.ArrayList;
import java.util.List;

public class NewMsgReceiver extends BroadcastReceiver {

	/**
	 * Checked before counting a background message; counting happens only while it is false.
	 */
	private boolean alreadyNotified = false;
	
	/**
	 * Static, so the ids and the count below outlive each receiver instance and last for the
	 * process.
	 */
	private static List<Integer> backgroundMsgIds = new ArrayList<>();// 在后台时收到的消息id
	private static int backgroundMsgCount = 0;
	private NotificationManager notificationManager;
    
	private boolean isChatForeground(Context context) {
		// 获取正在运行的Task
		ActivityManager activityManager = (ActivityManager) context
				.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is requested; its top activity alone decides the result.
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		// 任务列表为空时也按处于聊天页面处理
		return runningTasks.isEmpty() || runningTasks.get(0).topActivity.getClassName().equals(
				ChatActivity.class.getName());
	}
    
	@Override
    public void onReceive(Context context, Intent intent) {
		notificationManager = (NotificationManager) context
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		ConversationInfo lineServiceBean = new ConversationInfo();

		MessageManager manager = new MessageManager(context);

        // Any other action does nothing beyond creating the objects above.
        if (intent.getAction().equals(IMChatManager.NEW_MSG_ACTION)) {
            // 接收到服务器消息后，放到唯一标识为default_online_service_identity_id的会话中，来源为11
            int i = 0;
            lineServiceBean.setIdentityId("default_online_service_identity_id");
            lineServiceBean.setType("11");
            List<FromToMessage> list = MessageDao.getInstance().getMessages(1);

			// 在线客服会话已存在时，获取已记录的消息id
			List<String> identityIds = null;
			// The key checked contains the same type and identity id set on lineServiceBean above;
			// when that conversation is absent identityIds stays null and the duplicate test below
			// passes.
			if(new MessageManager(context).isConversationExists("messages_11_default_online_service_identity_id")) {
				identityIds = new MessageManager(context).getIdentityIds();
			}
            if (list != null && list.size() > 0) {
				FromToMessage onlineServiceMessage = list.get(0);
				Logger.debug("NewMsgReceiver", "NewMsgReceiver  onReceive onlineServiceMessage : " + onlineServiceMessage.message);
				Logger.debug("NewMsgReceiver", "NewMsgReceiver  onReceive list.size() : " + list.size());
				Logger.debug("NewMsgReceiver", "NewMsgReceiver  onReceive onlineServiceMessage._id : " + onlineServiceMessage._id);
				Logger.debug("NewMsgReceiver", "NewMsgReceiver  onReceive onlineServiceMessage.unread : " + onlineServiceMessage.unread);

				/**
				 * 只处理尚未记录过且unread不为空的消息
				 */
				if ((identityIds == null || identityIds.size() <= 0 ||
                        (!identityIds.contains(onlineServiceMessage._id)))
						&& !TextUtils.isEmpty(onlineServiceMessage.unread)) {

					// Title comes from a string resource; content and date come straight from the
					// message's message and when fields.
					lineServiceBean.setContent(onlineServiceMessage.message);
					lineServiceBean.setContentType("61");
					lineServiceBean.setTitle(context.getResources().getString(R.string.message_online_service));
					lineServiceBean.setDate(onlineServiceMessage.when);
					// unread为0、1或null，只需判断unread是不是数字
					if (StringUtils2.isDigits(onlineServiceMessage.unread)) {
						lineServiceBean.setReadState(0);
						// The stored unread total plus one for this message; for example, 4
						// already unread saves the conversation with 5.
						lineServiceBean.setUnreadCount(manager.getTotalUnreadCount() + 1);

						// 通知更新底部的未读消息计数
						PushMessageHandler2 pushMessageHandler2 = new PushMessageHandler2(context);
						PushMessageBean pushMessageBean = new PushMessageBean();
						pushMessageBean.messagetype = 1009;
						pushMessageHandler2.handleMessage(pushMessageBean);

						Logger.debug("NewMsgReceiver", "NewMsgReceiver  onReceive lineServiceBean : " + lineServiceBean.toString());
						// Decides only which extra step runs; the conversation is inserted below
						// in both branches.
						if (isChatForeground(context)) { // 如果正在聊天页面中，则更新该页面即可
							context.sendBroadcast(new Intent("com.telnero.ecard.m7.imkfsdk.msgreceiver"));
						} else { // 如果在其他页面，记录后台收到的消息
							Logger.debug("NewMsgReceiver", "NewMsgReceiver  onReceive 在后台");
							if (alreadyNotified == false) {
								backgroundMsgCount++;
								// i is still 0 here, so the id equals the running count: the first
								// background message gets 1, the second 2.
								int newId = backgroundMsgCount + i;
								backgroundMsgIds.add(newId);
							}
						}
						Logger.debug("NewMsgReceiver", "NewMsgReceiver  onReceive lineServiceBean2 : " + lineServiceBean.toString());
						// Insert happens after the foreground check, so the record is saved
						// whichever screen is on top.
						manager.insertConversation(lineServiceBean);

					}
				}
            }
        }
    }
}
