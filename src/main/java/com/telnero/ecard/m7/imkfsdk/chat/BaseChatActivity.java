package com.telnero.ecard.m7.imkfsdk.chat;

import android.app.Activity;

/**
 * Base of the chat screen.
 */
public class BaseChatActivity extends Activity {
    /** Pixels from the list top at which a reloaded page's first row is placed. */
    protected int selectionTopOffset = 0;
}
