package com.telnero.ecard.m7.imkfsdk.chat.holder;

import com.moor.imkf.model.entity.FromToMessage;

/**
 * The tag of a clickable chat row part: the message, its list position and what a click does
 * (2 plays a voice message, 4 resends a failed message).
 */
public class ChatItemTag {
    public final FromToMessage message;
    public final int position;
    public final int type;

    public ChatItemTag(FromToMessage message, int position, int type) {
        this.message = message;
        this.position = position;
        this.type = type;
    }
}
