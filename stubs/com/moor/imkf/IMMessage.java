// Stand-in for the 7moor customer-service SDK's IMMessage (com.moor.imkf, not served): builds
// the user's messages and puts them in the message store. See IMChatManager.
package com.moor.imkf;

import com.moor.imkf.db.dao.MessageDao;
import com.moor.imkf.model.entity.FromToMessage;

import java.util.ArrayList;
import java.util.UUID;

public class IMMessage {

    public static FromToMessage createTxtMessage(String text) {
        FromToMessage msg = newUserMessage("0");
        msg.message = text;
        MessageDao.getInstance().insertMessage(msg);
        return msg;
    }

    public static FromToMessage createAudioMessage(float duration, String filePath) {
        FromToMessage msg = newUserMessage("2");
        msg.recordTime = duration;
        msg.voiceSecond = Math.round(duration) + "";
        msg.filePath = filePath;
        MessageDao.getInstance().insertMessage(msg);
        return msg;
    }

    /** Stores the evaluation prompt with its options as the message text. */
    public static FromToMessage createInvestigateMessage(ArrayList investigates) {
        FromToMessage msg = newMessage("4", "1");
        msg.message = String.valueOf(investigates);
        MessageDao.getInstance().insertMessage(msg);
        return msg;
    }

    static FromToMessage newUserMessage(String msgType) {
        FromToMessage msg = newMessage(msgType, "0");
        msg.sendState = "sending";
        return msg;
    }

    static FromToMessage newMessage(String msgType, String userType) {
        FromToMessage msg = new FromToMessage();
        msg._id = UUID.randomUUID().toString();
        msg.msgType = msgType;
        msg.userType = userType;
        msg.when = System.currentTimeMillis();
        msg.sessionId = IMChatManager.getInstance().getSessionId();
        msg.type = "User";
        msg.from = "0".equals(userType) ? "user" : "agent";
        return msg;
    }
}
