/*
 * Event object that carries either a download progress value with an APK name, or a force flag.
 * Each constructor sets only its own fields, so the others keep their initial values of false, 0
 * and null.
 */
package com.telnero.ecard.model.config;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.event.BaseEvent;

public class SettingsEvent extends BaseEvent {
	public SettingsEvent(int progress,String apkName)
	{
		Logger.debug("devtag", " SettingsEvent==== progress = "+progress);
		Logger.debug("devtag", " SettingsEvent==== apkName = "+apkName);
		this.progress = progress;
		this.apkName = apkName;
	}

	public SettingsEvent(boolean forceFlag)
	{
		this.forceFlag = forceFlag;
	}
	
	private boolean forceFlag = false;
	private int count = 0;
	private int progress = 0;
	private String apkName;

	public int getProgress() {
		return progress;
	}

	public String getApkName() {
		return apkName;
	}
}
