// Stand-in for the 7moor customer-service SDK's IMChat (com.moor.imkf, not served): sends the
// user's messages to the stand-in agent of IMChatManager.
package com.moor.imkf;

import com.moor.imkf.db.dao.MessageDao;
import com.moor.imkf.model.entity.FromToMessage;

public class IMChat {

    private static final IMChat INSTANCE = new IMChat();

    public static IMChat getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the message; with an open session it is marked sent and the agent answers it,
     * otherwise it is marked failed. The listener hears the outcome on the main thread.
     */
    public void sendMessage(final FromToMessage msg, final ChatListener listener) {
        MessageDao.getInstance().insertMessage(msg);
        final IMChatManager manager = IMChatManager.getInstance();
        final boolean sent = manager.isSessionOpen();
        msg.sendState = sent ? "true" : "false";
        manager.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress();
                    if (sent) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed();
                    }
                }
                if (sent) {
                    manager.answer(msg);
                }
            }
        });
    }

    public void reSendMessage(FromToMessage msg, ChatListener listener) {
        sendMessage(msg, listener);
    }
}
