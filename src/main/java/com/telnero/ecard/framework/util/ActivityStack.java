/*
 * Keeps one shared queue of activities, each held at most once, along with exit and restart flags
 * stored in static fields, so every caller sees the same flag values.
 */
package com.telnero.ecard.framework.util;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ActivityStack {
	private static ActivityStack instance = null;
	private ConcurrentLinkedQueue<Activity> activities = new ConcurrentLinkedQueue();
	static boolean exitFlag = false;
	static boolean restartFlag = false;
	
	public static ActivityStack getInstance(Context context) {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}
	
	/**
	 * The contains check keeps the queue free of duplicates, so adding an activity that is already
	 * queued changes nothing.
	 */
	public void addActivity(Activity activity){
		if(!activities.contains(activity)){
			activities.add(activity);
		}
	}
	
	public void setExitFlag(boolean flag){
		exitFlag = flag;
	}
	
	public boolean isExitFlag(){
		return exitFlag;
	}
	
	public void removeActivity(Activity activity){
		if(activities.contains(activity)){
			activities.remove(activity);
		}
	}
	
	public void setRestartFlag(boolean flag){
		restartFlag = flag;
	}
}
