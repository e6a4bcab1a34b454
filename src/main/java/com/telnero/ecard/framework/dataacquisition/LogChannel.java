/*
 * Bundles the parts one collection channel needs. It holds a Sender, which SDKClient uses for
 * sendOne and sendBatch, and a record factory that turns an event map into a UserAction. It also
 * stores the config and three throttles.
 */
package com.telnero.ecard.framework.dataacquisition;

import android.content.Context;

import com.telnero.ecard.framework.dataacquisition.database.UserAction;
import com.telnero.ecard.framework.dataacquisition.b.Logger;
import com.telnero.ecard.framework.dataacquisition.a.ResourceManager;
import com.telnero.ecard.framework.dataacquisition.c.Sender;

import java.util.Map;

/**
 * 对应于数据采集的一个渠道，里边会包含Sender,RecordLogger等数据采集所必要的组建
 */

public class LogChannel {

	private final String tag = "ConfigItem";

	private Sender sender;

	private Logger recordFactory;

	private ResourceManager sendThrottle;

	private ResourceManager retryThrottle;

	private ResourceManager flushThrottle;

	private ConfigStore config;

	public LogChannel(Sender sender, Logger recordFactory, ConfigStore config, ResourceManager sendThrottle, ResourceManager retryThrottle, ResourceManager flushThrottle) {
		this.sender = sender;
		this.recordFactory = recordFactory;
		this.sendThrottle = sendThrottle;
		this.flushThrottle = flushThrottle;
		this.retryThrottle = retryThrottle;
		this.config = config;
	}

	public Sender getSender() {
		return sender;
	}

	public UserAction buildRecord(Context ctx, Map<String, String> map, int logPriority) {
		UserAction action;
		// Without a record factory it prints a notice and returns null, which SDKClient.doLog
		// treats as nothing to send.
		if (recordFactory == null) {
			System.out.println("logger has not init");
			action = null;
		} else {
			action = recordFactory.log(ctx,map, logPriority);
		}
		return action;
	}
}
