/*
 * Callbacks that ListenerHandler invokes for network-classified and for local messages.
 */
package com.telnero.ecard.framework.messaging;

import android.os.Message;

/**
 * 处理本地消息和网络消息的接口
 */

public interface MessageListener {
	public boolean handleNetMessage(Message msg);
	public boolean handleLocalMessage(Message msg);
}
