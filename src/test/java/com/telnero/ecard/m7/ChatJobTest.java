package com.telnero.ecard.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.telnero.ecard.framework.FrameworkJobsTest;
import com.telnero.ecard.m7.imkfsdk.chat.ChatActivity;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Customer-service chat: signed in, the user opens the chat as the help screen does, sends a message and sees the answer. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
    @BeforeClass
    public static void server() throws Exception {
        FrameworkJobsTest.server();
    }

    @Test
    public void aSentMessageGetsTheAgentsAnswer() {
        AppDriver phone = FrameworkJobsTest.signIn();
        // the user allows phone state and storage when the chat asks for them
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE);
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("PeerId", "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.waitSeconds(3);
        assertEquals(ChatActivity.class, phone.top().getClass());
        phone.type("chat_input", "hello").click("chat_send").waitSeconds(3);
        assertNotNull(phone.find("hello"));
        assertNotNull(phone.find("Re: hello"));
    }
}
