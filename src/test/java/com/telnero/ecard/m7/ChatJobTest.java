package com.telnero.ecard.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.moor.imkf.IMChatManager;
import com.moor.imkf.db.dao.MessageDao;
import com.moor.imkf.model.entity.FromToMessage;
import com.telnero.ecard.framework.FrameworkJobsTest;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Customer-service chat: signed in, the user opens the chat as the help screen does, sends a message and sees the answer. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
    @BeforeClass
    public static void server() throws Exception {
        FrameworkJobsTest.server();
    }

    /** Signed in, the user opens the chat as the help screen does (allowing phone state and storage when asked). */
    static AppDriver openChat() {
        AppDriver phone = FrameworkJobsTest.signIn();
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("PeerId", "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Accounts.until(phone, 10, () -> phone.find("chat_input") != null);
        return phone;
    }

    @Test
    public void aSentMessageGetsTheAgentsAnswer() {
        AppDriver phone = openChat();
        assertEquals(ChatActivity.class, phone.top().getClass());
        phone.type("chat_input", "hello").click("chat_send");
        Accounts.until(phone, 10, () -> phone.find("Re: hello") != null);
        assertNotNull(phone.find("hello"));
        assertNotNull(phone.find("Re: hello"));
    }

    @Test
    public void eachUnreadAnswerCountsOnTheOnlineServiceConversation() {
        AppDriver phone = openChat();
        MessageManager messages = new MessageManager(RuntimeEnvironment.getApplication());
        int before = messages.getTotalUnreadCount();
        phone.type("chat_input", "one").click("chat_send");
        Accounts.until(phone, 10, () -> messages.getTotalUnreadCount() == before + 1);
        assertEquals(before + 1, messages.getTotalUnreadCount());
        // an agent message that arrives already read is not counted
        FromToMessage read = new FromToMessage();
        read._id = "read-1";
        read.message = "seen";
        read.when = System.currentTimeMillis();
        MessageDao.getInstance().insertMessage(read);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IMChatManager.NEW_MSG_ACTION).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        phone.waitSeconds(1);
        assertEquals(before + 1, messages.getTotalUnreadCount());
    }

    /** A finger lifted just as the long press starts the recording (before the recorder's prepared message is handled): too short, nothing is sent. */
    @Test
    public void aRecordReleasedAtOnceIsNotSent() {
        AppDriver phone = openChat();
        phone.click("chat_set_mode_voice");
        View button = phone.find("chat_press_to_speak");
        int before = MessageDao.getInstance().getCount();
        AppDriver.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        button.performLongClick();
        AppDriver.touch(button, MotionEvent.ACTION_UP, 10, 10);
        phone.waitSeconds(2);
        assertEquals(before, MessageDao.getInstance().getCount());
        assertNull(phone.find("Re: [0\"]"));
    }

    /** A record started within a second of a too-short one keeps its dialog while the finger stays down. */
    @Test
    public void aRecordStartedRightAfterATooShortOneKeepsItsDialog() {
        AppDriver phone = openChat();
        phone.click("chat_set_mode_voice");
        View button = phone.find("chat_press_to_speak");
        AppDriver.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        button.performLongClick();
        phone.waitSeconds(0.3);
        AppDriver.touch(button, MotionEvent.ACTION_UP, 10, 10); // too short
        AppDriver.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        button.performLongClick();
        phone.waitSeconds(1.5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppDriver.touch(button, MotionEvent.ACTION_UP, 10, 10);
    }
}
