// Stand-in for the 7moor customer-service SDK's IMChatManager (com.moor.imkf, not served).
// No 7moor server is reached: init succeeds for any access key, there is one agent group, a
// session opens at once, and the stand-in agent answers each message the user sends. Messages
// live in MessageDao; a received one is announced with the NEW_MSG_ACTION broadcast. Listeners
// are called on the main thread.
package com.moor.imkf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.moor.imkf.db.dao.MessageDao;
import com.moor.imkf.model.entity.FromToMessage;
import com.moor.imkf.model.entity.Peer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class IMChatManager {

    /** Action of the new-message broadcast: the receiver action given to init. */
    public static String NEW_MSG_ACTION = "com.moor.imkf.NEW_MSG";

    private static final IMChatManager INSTANCE = new IMChatManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private InitListener initListener;
    private boolean initialized;
    private String sessionId;

    public static IMChatManager getInstance() {
        return INSTANCE;
    }

    public void setOnInitListener(InitListener listener) {
        initListener = listener;
    }

    public void init(Context context, String receiverAction, String accessId, String userName, String userId) {
        this.context = context.getApplicationContext();
        if (!TextUtils.isEmpty(receiverAction)) {
            NEW_MSG_ACTION = receiverAction;
        }
        initialized = !TextUtils.isEmpty(accessId);
        post(new Runnable() {
            @Override
            public void run() {
                if (initListener == null) {
                    return;
                }
                if (initialized) {
                    initListener.oninitSuccess();
                } else {
                    initListener.onInitFailed();
                }
            }
        });
    }

    public void getPeers(final GetPeersListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    listener.onSuccess(new ArrayList<>(Collections.singletonList(new Peer("1"))));
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    public void beginSession(String peerId, final OnSessionBeginListener listener) {
        if (initialized) {
            sessionId = UUID.randomUUID().toString();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    listener.onSuccess();
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    /** Hands the chat to a human agent: reached while a session is open. */
    public void convertManual(final OnConvertManualListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (isSessionOpen()) {
                    listener.onLine();
                } else {
                    listener.offLine();
                }
            }
        });
    }

    public List<FromToMessage> getMessages(int page) {
        return MessageDao.getInstance().getMessages(page);
    }

    /** True when the given number of messages is all there is. */
    public boolean isReachEndMessage(int count) {
        return count >= MessageDao.getInstance().getCount();
    }

    /** No evaluation is set up for the stand-in agent. */
    public boolean isInvestigateOn() {
        return false;
    }

    public List<String> getInvestigate() {
        return new ArrayList<>();
    }

    public void quit() {
        sessionId = null;
        initialized = false;
    }

    /**
     * A message from the agent: stored unread and announced by the NEW_MSG_ACTION broadcast.
     * The stand-in agent calls it; a test may call it too.
     */
    public void receiveMessage(String text) {
        FromToMessage msg = IMMessage.newMessage("0", "1");
        msg.message = text;
        msg.sendState = "true";
        msg.unread = "1";
        MessageDao.getInstance().insertMessage(msg);
        if (context != null) {
            Intent intent = new Intent(NEW_MSG_ACTION);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /** The stand-in agent's answer to a message the user sent. */
    void answer(FromToMessage sent) {
        receiveMessage("2".equals(sent.msgType) ? "Re: [" + sent.voiceSecond + "\"]" : "Re: " + sent.message);
    }

    String getSessionId() {
        return sessionId;
    }

    boolean isSessionOpen() {
        return initialized && sessionId != null;
    }

    void post(Runnable task) {
        mainHandler.post(task);
    }
}
