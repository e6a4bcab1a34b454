/*
 * Turns an incoming MessageBean into a system notification. showNotification posts only when the
 * notification app-op allows it, the message resolves to a conversation and the do-not-disturb
 * setting is non-zero. It builds the text from the conversation type, then reads the preference
 * store's sound and vibration switches to set the notification defaults. On a non-Leaf device it
 * posts nothing while one of the app's activities is on top. Otherwise a tap opens a back stack of
 * main tab, an optional parent screen and a per-type target. A static counter and id list are
 * shared by all instances: on non-Leaf devices each post takes the next id and records it, so
 * cancelAll can remove those notifications.
 */
package com.telnero.ecard.model.message.push;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.framework.util.DeviceUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.model.conversation.ConversationDao;
import com.telnero.ecard.model.message.bean.ConversationBean;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.helper.PrefsCache;
import com.telnero.ecard.model.message.util.SnsUtils;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.message.activities.BusinessCardRepeatRemindActivity2;
import com.telnero.ecard.view.message.activities.OrangePulsesmallseDetailActivity;
import com.telnero.ecard.view.message.activities.OrangePulsesmallsecretaryActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {
    /**
     * Static, so ids keep increasing across every helper instance; only non-Leaf posts increment
     * it.
     */
    private static int notificationCounter = 0;
    /**
     * Holds only ids allocated in the non-Leaf branch; notifications posted on Leaf devices are
     * never recorded here.
     */
    private static List<Integer> notificationIds = new ArrayList<Integer>();
    private Context context;
    private NotificationManager notificationManager;
    private Bitmap largeIcon = null;
    private boolean isLeafApp = false;

    public NotificationHelper(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained by this
        // helper.
        this.context = context.getApplicationContext();

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Decoded once per instance and reused as the large icon of every notification this helper
        // posts.
        largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        // Decides two things in showNotification: whether a foreground app suppresses posting and
        // whether each post gets a new id.
        isLeafApp = DeviceUtils.isOraDevice();
    }

    /**
     * Sound and vibration are OR-ed in only when their switch is on, and lights are always on,
     * e.g. sound true and vibrate false gives DEFAULT_SOUND | DEFAULT_LIGHTS.
     */
    private int buildNotificationFlags(long when, boolean sound, boolean vibrate) {
        int defaults = 0;
        defaults |= sound ? Notification.DEFAULT_SOUND : 0x0;
        defaults |= vibrate ? Notification.DEFAULT_VIBRATE : 0x0;
        defaults |= Notification.DEFAULT_LIGHTS;
        return defaults;
    }

    /**
     * Looks up the notification app-op by name at runtime. If any lookup or invoke fails, this
     * returns true, and showNotification then posts as usual.
     */
    public static boolean isNotificationEnabled(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
        String pkg = context.getApplicationContext().getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;

        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // OP_POST_NOTIFICATION is static, so the object argument to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Only the five caught checked exceptions reach this line; an unchecked exception, such as
        // a ClassCastException from the int casts, is not caught and leaves the method.
        return true;
    }

    /**
     * Only content and title are copied, and every other field keeps its default; it is used for
     * type 10 messages that have no conversation id.
     */
    private ConversationBean buildConversation(MessageBean messageModel) {
        ConversationBean conversationModel = new ConversationBean();
        conversationModel.setContent(messageModel.getContent());
        conversationModel.setTitle(messageModel.getTitle());

        return conversationModel;
    }

    /**
     * 取消所有通知
     */
    public synchronized static void cancelAll(Context context) {
        // Static and using the application context, so it can run without a helper instance, on
        // the shared id list.
        NotificationManager notificationManager = (NotificationManager) context
                .getApplicationContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            for (int notificationId : notificationIds) {
                notificationManager.cancel(notificationId);
            }

            // The list is cleared but the counter is not reset, so ids allocated later continue
            // above the cancelled ones.
            notificationIds.clear();
        }
    }

    /**
     * 获取顶层activity Class
     */
    private String getTopActivityClassName(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        // Only the first running task is examined; a null or empty list gives null, and the
        // foreground checks in this class then report false.
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);
        if (list != null && !list.isEmpty()) {
            ActivityManager.RunningTaskInfo info = list.get(0);
            return info.topActivity.getClassName();
        }
        return null;
    }

    /**
     * 获取应用的包名
     */
    private String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 显示notification
     */
    public synchronized void showNotification(MessageBean messageModel) {
        // A null message posts nothing and reads no settings.
        if (messageModel == null) {
            return;
        }

        Logger.debug("OraSnsNotifyManager",
                "show  -->>MessageModel:" + messageModel);
        // Sound and vibration switches come from the "setting_preference" store under the keys
        // read below.
        PrefsCache pref = PrefsCache.getInstance(this.context,
                "setting_preference");
        boolean isAcceptAlert = isNotificationEnabled(this.context);

        Logger.debug("OraSnsNotifyManager", "show -> isAcceptAlert = " + isAcceptAlert);
        // When the app-op check returns false, the method ends here without posting.
        if (isAcceptAlert) {
            boolean isAcceptSound = pref
                    .getBoolean("sound_switch");
            boolean isAcceptVibrate = pref
                    .getBoolean("vibration_switch");

            String notificationTitle = this.context.getString(R.string.ora_name);
            String notificationSubTitle = "";
            String content = "";

            int conversationType = messageModel.getConversationType();

            // A new DAO is made for each message; it is used only to resolve the conversation.
            ConversationDao conversationDao = new ConversationDao(this.context, null);
            ConversationBean conversationModel = null;
            Logger.debug("OraSnsNotifyManager", "show message.getConversationId() : " + messageModel.getConversationId());
            // A positive conversation id looks the conversation up by id; otherwise type 10 builds
            // one from the message itself, and any other type looks it up by server message id and
            // type, e.g. id 0 with type 11 calls getConversationByIdentityAndType(serverMessageId,
            // 11).
            if (messageModel.getConversationId() > 0) {
                conversationModel = conversationDao.getConversationById(messageModel.getConversationId());
            } else {
                if (conversationType == 10) {
                    Logger.debug("OraSnsNotifyManager", "show  -->>IN SHOW :");
                    conversationModel = buildConversation(messageModel);
                } else {
                    conversationModel = conversationDao.getConversationByIdentityAndType(messageModel.getServerMessageId(), conversationType);

                }
            }
            Logger.info("OraSnsNotifyManager", "show conversation = " + conversationModel);
            // With no conversation found, nothing is posted.
            if (conversationModel != null) {

                Logger.info("OraSnsNotifyManager", "show Setting.getOrangeShowNotDisturbStatus(mContext) = " + SettingsStore.getOrangeShowNotDisturb(this.context));
                // A setting of 0 suppresses posting; any other value continues.
                if (SettingsStore.getOrangeShowNotDisturb(this.context) != 0) {


                    // Base id. On Leaf devices it stays this value, so each new post replaces the
                    // previous notification.
                    int notificationId = 4194305;
                    // Type 11 prefixes the online service name to the parsed conversation notice,
                    // type 13 prefixes the message's title content to the parsed conversation
                    // notice, and every other type joins title content with the raw message
                    // content.
                    if (conversationType == 11) { // 客服
                        Logger.info("OraSnsNotifyManager", "kefu...  11");
                        String serviceName = this.context.getString(R.string.message_online_service);
                        String t = SnsUtils.parseNotice(this.context,
                                conversationModel.getContent(),
                                conversationModel.getContentType());
                        content = serviceName + " : " + t;

                    } else if (conversationType == 13) {
                        Logger.debug("OraSnsNotifyManager", "show orange push 12");
                        String contentMemo = SnsUtils.parseNotice(
                                this.context, conversationModel.getContent(),
                                conversationModel.getContentType());
                        content = messageModel.getTitleContent() + " : " + contentMemo;
                    } else {
                        Logger.info("OraSnsNotifyManager", "else -------------------");
                        content = messageModel.getTitleContent() + " : " + messageModel.getContent();
                    }
                    Logger.info("OraSnsNotifyManager", "show content : " + content);
                    // The subtitle is still the empty string at this point, so it always becomes
                    // the same text as content.
                    if (TextUtils.isEmpty(notificationSubTitle)) {
                        notificationSubTitle = content;
                    }


                    long when = System.currentTimeMillis();

                    final int notificationFlags = this
                            .buildNotificationFlags(when, isAcceptSound,
                                    isAcceptVibrate);

                    String packageName = getAppPackageName(this.context);
                    String topActivityClassName = getTopActivityClassName(this.context);

                    Logger.info("OraSnsNotifyManager",
                            "---> packageName=" + packageName
                                    + ",topActivityClassName="
                                    + topActivityClassName
                                    + " ,isLeafApp : " + isLeafApp
                                    + " , top : " + (topActivityClassName != null && topActivityClassName.startsWith(packageName)));

                    // App in foreground on a non-Leaf device: the builder is set up but nothing is posted
                    if (!isLeafApp
                            && packageName != null
                            && topActivityClassName != null
                            && topActivityClassName.startsWith(packageName)) {
                        Logger.info("OraSnsNotifyManager", "---> isRunningForeGround 1 ");
                        new NotificationCompat.Builder(this.context)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setWhen(when).setDefaults(notificationFlags)
                                .setAutoCancel(true);
                        // Returns before an id is allocated, so the counter and the id list are
                        // unchanged for suppressed messages.
                        return;
                    }

                    Logger.error("OraSnsNotifyManager", "---> isRunningBackGround 2 ");
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(largeIcon).setWhen(when)
                            .setContentTitle(notificationTitle)
                            .setContentText(content)
                            .setSubText(notificationSubTitle).setDefaults(notificationFlags)
                            .setAutoCancel(true);

                    // When vibration is off, an explicit pattern holding only a zero delay is set,
                    // so no vibration segment is given.
                    if (!isAcceptVibrate) {
                        builder.setVibrate(new long[]{0});
                    }
                    Intent intent = null, parentIntent = null;
                    int type = conversationType;
                    Logger.info("OraSnsNotifyManager", "show conversationType : " + type);
                    // Routing by type: 11 opens the chat screen, 13 the detail screen with a
                    // secretary list as parent, and 16 the repeat-remind screen; any type not
                    // listed returns below without posting.
                    if (type == 301 ||
                            type == 201 ||
                            type == 9) {
                        // these types only open the main tab
                    } else if (type == 11) { // 客服
                        intent = new Intent();
                        intent.setClass(this.context, ChatActivity.class);

                    } else if (type == 13) {
                        Logger.debug("OraSnsNotifyManager", "show 小助手 点击事件");
                        Logger.debug("OraSnsNotifyManager", "onItemClick  sortModel.getContentId() : " + messageModel);
                        intent = new Intent();
                        // The whole MessageBean is passed as the extra, so the detail screen gets
                        // the message itself rather than an id.
                        intent.putExtra("key_orange_pulse_id", messageModel);
                        intent.putExtra("key_orange_pulse_isshared", true);

                        intent.setClass(this.context, OrangePulsesmallseDetailActivity.class);

                        // Sits between the main tab and the detail screen, so Back from the detail
                        // returns to this conversation's list.
                        parentIntent = new Intent();
                        parentIntent.putExtra("key_data_conversation_id", conversationModel.getId());
                        parentIntent.putExtra("key_data_identity_id", conversationModel.getIdentityId());
                        parentIntent.setClass(this.context, OrangePulsesmallsecretaryActivity.class);

                    } else if (type == 16) {
                        Logger.debug("OraSnsNotifyManager", "show 小助手 点击事件");
                        intent = new Intent();
                        intent.putExtra("key_data_conversation_id", conversationModel.getId());
                        intent.putExtra("key_data_identity_id", conversationModel.getIdentityId());
                        intent.putExtra("key_data_is_read", conversationModel.getIsRead());
                        intent.setClass(this.context, BusinessCardRepeatRemindActivity2.class);


                    } else {
                        Logger.info("OraSnsNotifyManager", "else ----------如果扩展需要特殊处理---------");
                        // Leaves before any id is allocated or any notification is posted.
                        return;
                    }

                    //生成组合跳转新页面的intent
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(
                            context);

                    // The main tab is always the bottom of the stack; the order is main tab, then
                    // parent if set, then target.
                    Intent mainIntent = new Intent(this.context, MainTabActivity.class);
                    mainIntent.putExtra("isShowMainbar", true);
                    taskStackBuilder.addNextIntent(mainIntent);

                    if (parentIntent != null) {
                        taskStackBuilder.addNextIntent(parentIntent);
                    }

                    if (intent != null) {
                        taskStackBuilder.addNextIntent(intent);
                    }

                    // Example: the first non-Leaf post moves the counter to 1 and uses id 4194306,
                    // which is recorded for cancelAll.
                    if (!isLeafApp) {
                        // each notification gets its own id so it can be cancelled later
                        notificationCounter++;
                        notificationId = 4194305 + notificationCounter;
                        notificationIds.add(notificationId);
                    }

                    // The request code is the notification id, so each posted notification keeps
                    // its own extras; FLAG_UPDATE_CURRENT only updates a notification that reuses
                    // the same id.
                    PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);

                    // Posting under a reused id, as on Leaf devices, replaces the notification
                    // already shown under it.
                    notificationManager.notify(notificationId, builder.build());

					/* 兼容性处理 */
                    if (this.context.getApplicationInfo().targetSdkVersion > 22) {
                        // The earlier return already covered non-Leaf devices with the app on top,
                        // so this cancel only happens on Leaf devices, right after the notify
                        // above.
                        if (packageName != null && topActivityClassName != null
                                && topActivityClassName.startsWith(packageName)) {
                            Logger.info("OraSnsNotifyManager", "show 22 : ");
                            notificationManager.cancel(notificationId);
                        }
                    }
                }
            }
        }

    }

    /**
     * Same top-activity prefix test as showNotification but without the Leaf check, e.g. a top
     * class "com.telnero.ecard.view.home.MainTabActivity" under package "com.telnero.ecard" gives
     * true.
     */
    public boolean isRunningForeground() {

        String packageName = getAppPackageName(this.context);
        String topActivityClassName = getTopActivityClassName(this.context);
        boolean isForeground = false;

        Logger.info("OraSnsNotifyManager",
                "---> packageName=" + packageName
                        + ",topActivityClassName="
                        + topActivityClassName
                        + " , top : " + (topActivityClassName != null && topActivityClassName.startsWith(packageName)));
        if (packageName != null
                && topActivityClassName != null
                && topActivityClassName.startsWith(packageName)) {
            isForeground = true;

        }

        return isForeground;

    }
}
