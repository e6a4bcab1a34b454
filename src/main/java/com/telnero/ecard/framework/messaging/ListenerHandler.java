/*
 * Handler that hands each delivered message to one MessageListener. MessageFlags.TypeCheck on the
 * what code decides whether handleNetMessage or handleLocalMessage receives it.
 */
package com.telnero.ecard.framework.messaging;

import android.os.Handler;
import android.os.Message;

import com.telnero.ecard.model.message.util.MessageFlags;

/**
 * 用来处理本地消息和网络消息的Handler
 */

public class ListenerHandler extends Handler {
	private MessageListener listener;

	public ListenerHandler(MessageListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("HandlerInterface can not be null!");
		}

		this.listener = listener;
	}

	/**
	 * Returns the listener's result, or false for a null message. handleMessage ignores this
	 * value.
	 */
	public boolean routeMessage(Message msg) {
		if (msg == null) {
			return false;
		}
        
		if (MessageFlags.TypeCheck.matches(msg.what)) {
            return listener.handleNetMessage(msg);
		} else {
            return listener.handleLocalMessage(msg);
		}
	}
    
    @Override
    public void handleMessage(Message msg) {
        if(msg != null) {
            routeMessage(msg);
        }
    }
}
