/*
 * Builds the parts of a LogChannel: a ResourceManager from a count and a time, a new record
 * Logger, and a Sender chosen by send mode.
 */
package com.telnero.ecard.framework.dataacquisition;

import com.telnero.ecard.framework.dataacquisition.b.Logger;
import com.telnero.ecard.framework.dataacquisition.a.ResourceManager;
import com.telnero.ecard.framework.dataacquisition.c.Sender;
import com.telnero.ecard.framework.dataacquisition.c.WifiAndCellSender;
import com.telnero.ecard.framework.dataacquisition.c.WifiSender;

class ComponentFactory {

	public ResourceManager createThrottle(int count, double time) {
		return new ResourceManager(count, time);
	}

	public Logger createRecordFactory() {
		return new Logger();
	}

	public Sender createTransport(String sendMode, String host, String port, String path) {
		// Only the exact lowercase string "wifi" selects WifiSender. Any other mode, "WIFI"
		// included, gets WifiAndCellSender, and a null mode throws NullPointerException.
		return sendMode.equals("wifi") ? new WifiSender(sendMode,host, port, path) : new WifiAndCellSender(sendMode,host, port, path);
	}
}
