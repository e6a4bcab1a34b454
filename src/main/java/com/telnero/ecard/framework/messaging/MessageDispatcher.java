/*
 * Process-wide singleton that fans one message out to every registered Handler. dispatch builds a
 * Message and, on the caller's thread, posts a separate copy to each non-null handler. Each
 * listener then processes its copy later on its own handler's thread.
 */
package com.telnero.ecard.framework.messaging;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来把Message分发给所有注册的Handler
 */

public class MessageDispatcher implements Handler.Callback {
	private List<Handler> handlers = new ArrayList<Handler>();
	private static MessageDispatcher instance = null;

	private MessageDispatcher() {}

	public static synchronized MessageDispatcher getInstance() {
		if (instance == null) {
			instance = new MessageDispatcher();
		}

		return instance;
	}

	public void dispatch(int msgWhat, Object msgObj) {
		Message msg = new Message();
		msg.what = msgWhat;
		msg.obj = msgObj;
		handleMessage(msg);
	}

	public boolean addHandler(Handler handler) {
		synchronized (handlers) {
			return handlers.add(handler);
		}
	}

	public boolean removeHandler(Handler handler) {
		// Removes one occurrence only, so a handler added twice stays registered once more.
		if (handlers == null || handlers.size() == 0) {
			return true;
		}

		synchronized (handlers) {
			return handlers.remove(handler);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg == null || handlers == null) {
			return false;
		}

		synchronized (handlers) {
			for (Handler handler : handlers) {
				if (handler != null) {
					// One copy per handler, because a single Message instance can sit in only one
					// queue.
					handler.sendMessage(Message.obtain(msg));
				}
			}
		}

		return false;
	}
}
