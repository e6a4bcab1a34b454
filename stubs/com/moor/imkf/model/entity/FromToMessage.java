// Stand-in for the 7moor customer-service SDK's message record (com.moor.imkf, not served):
// one chat message, as the app's chat screen and receivers read it. See IMChatManager.
package com.moor.imkf.model.entity;

public class FromToMessage {
    /** Unique id of the message. */
    public String _id;
    public String message;
    /** "0" text, "2" voice, "4" evaluation. */
    public String msgType;
    /** "0" sent by the user, "1" received from the agent. */
    public String userType;
    public long when;
    public String sessionId;
    public String tonotify;
    public String type;
    /** "true" sent, "false" failed, "sending" on its way. */
    public String sendState;
    public String from;
    public float recordTime;
    public String voiceSecond;
    public String filePath;
    /** "1" for a received message not yet read, else null. */
    public String unread;
}
