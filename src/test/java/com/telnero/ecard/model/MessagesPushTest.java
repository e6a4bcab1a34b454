package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.framework.pushmanager.GeTuiPushManager;
import com.telnero.ecard.model.conversation.ConversationDao;
import com.telnero.ecard.model.conversation.MessageStore;
import com.telnero.ecard.model.message.bean.ConversationBean;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.push.PushMessageHandler;
import com.telnero.ecard.model.message.push.PushMessageHandler2;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.StubServer;

/**
 * Push messages from the stand-in server: fetched by PushMessageHandler.fetchUnreadMessages as MainTabActivity
 * does, through GeTuiPushManager and PushMessageReceiver to the PushMessageHandler2 dispatcher, into conversations.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesPushTest {
    private static final String APPLY = "{\"realname\":\"Alice\",\"clientid\":\"c-alice\",\"imid\":\"7\","
            + "\"fromuuid\":\"u-alice\",\"fromvcardid\":\"v-alice\",\"fromcard\":\"\",\"letter\":\"hi\"}";

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static ConversationBean applyFrom(Context ctx, String uuid) {
        return new ConversationDao(ctx, null).getConversationByUuid(42, uuid);
    }

    /** A new account to which Alice's friend request has come as a conversation. */
    private static AppDriver requested(String mobile) {
        AppDriver phone = Accounts.registerToMain(mobile);
        Context ctx = RuntimeEnvironment.getApplication();
        StubServer.pushMessage(mobile, PushMessageHandler2.FRIEND_APPLY, APPLY);
        new PushMessageHandler(ctx).fetchUnreadMessages();
        Accounts.until(phone, 20, () -> applyFrom(ctx, "u-alice") != null);
        return phone;
    }

    @Test
    public void aFriendRequestBecomesAPendingConversationOnce() {
        AppDriver phone = requested(Accounts.newMobile());
        Context ctx = RuntimeEnvironment.getApplication();
        ConversationBean c = applyFrom(ctx, "u-alice");
        assertNotNull(c);
        assertTrue(c.getContent(), c.getContent().contains("Alice"));

        // delivered once as unread: a second fetch brings nothing new
        long before = c.getId();
        new PushMessageHandler(ctx).fetchUnreadMessages();
        phone.waitSeconds(2);
        assertEquals(before, applyFrom(ctx, "u-alice").getId());
    }

    /**
     * An account switch (the core service's re-init of the push) while a push is handed to the observers: the
     * observers in hand still get it, and the push thread goes on.
     */
    @Test
    public void anAccountSwitchWhileAPushIsHandedOutLosesNothing() throws Exception {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.registerToMain(mobile);
        Context ctx = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field f = GeTuiPushManager.class.getDeclaredField("observers");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.List<GeTuiPushManager.PushObserver> observers = (java.util.List<GeTuiPushManager.PushObserver>) f.get(GeTuiPushManager.getInstance());
        observers.add(0, (c, bean) -> GeTuiPushManager.getInstance().init(c));
        StubServer.pushMessage(mobile, PushMessageHandler2.FRIEND_APPLY, APPLY);
        new PushMessageHandler(ctx).fetchUnreadMessages();
        Accounts.until(phone, 20, () -> applyFrom(ctx, "u-alice") != null);
        assertNotNull(applyFrom(ctx, "u-alice"));
    }

    @Test
    public void aNewRequestFromTheSameSenderReplacesTheOldConversation() {
        String mobile = Accounts.newMobile();
        AppDriver phone = requested(mobile);
        Context ctx = RuntimeEnvironment.getApplication();
        long first = applyFrom(ctx, "u-alice").getId();
        StubServer.pushMessage(mobile, PushMessageHandler2.FRIEND_APPLY, APPLY);
        new PushMessageHandler(ctx).fetchUnreadMessages();
        Accounts.until(phone, 20, () -> applyFrom(ctx, "u-alice") != null && applyFrom(ctx, "u-alice").getId() != first);
        assertNotNull(applyFrom(ctx, "u-alice"));
        assertNull(new ConversationDao(ctx, null).getConversationById(first));
    }

    private static String pulse(String title) {
        return "{\"id\":\"c1\",\"title\":\"" + title + "\",\"content\":\"text\",\"type\":\"activity\","
                + "\"url\":\"http://127.0.0.1/p\",\"image\":\"\",\"isnotify\":\"1\"}";
    }

    /** Two pulse notices come in the background: each notification opens its own notice. */
    @Test
    public void eachPulseNotificationOpensItsOwnNotice() {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.registerToMain(mobile);
        Context ctx = RuntimeEnvironment.getApplication();
        SettingsStore.setOrangeShowNotDisturb(ctx, 1); // the settings switch that lets notices notify
        Set<String> pushed = new HashSet<>();
        pushed.add(StubServer.pushMessage(mobile, PushMessageHandler2.ORANGE_PULSE_NOTICE, pulse("First")));
        pushed.add(StubServer.pushMessage(mobile, PushMessageHandler2.ORANGE_PULSE_NOTICE, pulse("Second")));
        new PushMessageHandler(ctx).fetchUnreadMessages();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Accounts.until(phone, 20, () -> shadowOf(nm).getAllNotifications().size() >= 2);
        Set<String> opened = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
            opened.add(((MessageBean) stack[stack.length - 1].getSerializableExtra("key_orange_pulse_id")).getServerMessageId());
        }
        assertEquals(pushed, opened);
    }

    /** A pulse notice fetched again after an edit, as the app does on an update notice, is rewritten in place. */
    @Test
    public void aPulseNoticeFetchedAgainIsRewrittenInPlace() {
        String mobile = Accounts.newMobile();
        AppDriver phone = Accounts.registerToMain(mobile);
        Context ctx = RuntimeEnvironment.getApplication();
        String id = StubServer.pushMessage(mobile, PushMessageHandler2.ORANGE_PULSE_NOTICE, pulse("First"));
        new PushMessageHandler(ctx).fetchUnreadMessages();
        Accounts.until(phone, 20, () -> new ConversationDao(ctx, null).getConversationByType(63) != null);
        // the edited notice as the refetch (fetchOrangePulseMessages) hands it on
        new PushMessageHandler(ctx).receiveOrangePulseNotice(Integer.parseInt(id), pulse("Edited"),
                String.valueOf(System.currentTimeMillis()), true);
        long conversation = new ConversationDao(ctx, null).getConversationByType(63).getId();
        List<MessageBean> stored = new MessageStore(ctx, null, null).queryMessages(conversation, null, null);
        assertEquals(1, stored.size());
        assertEquals("Edited", stored.get(0).getContent());
    }
}
