/*
 * Process-wide client that records analytics events and sends them from one background thread.
 * getInstance builds it once: the constructor registers a connectivity receiver, then init loads
 * ConfigStore, builds the "default" LogChannel, starts a Timer that refreshes config and rebuilds
 * channels, and starts a HandlerThread. enqueueLog and onNetworkAvailable post messages that
 * ClientHandler runs on that thread, so recording and sending happen one after another. onLoginOut
 * tears all of this down and clears the singleton, so the next getInstance builds a new client.
 */
package com.telnero.ecard.framework.dataacquisition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.dataacquisition.database.UserAction;
import com.telnero.ecard.framework.dataacquisition.a.ResourceManager;
import com.telnero.ecard.framework.dataacquisition.c.Sender;
import com.telnero.ecard.framework.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SDKClient {
	private static SDKClient instance = null;

	/**
	 * volatile because the Timer thread replaces the map while the handler thread reads it; each
	 * rebuild swaps in a whole new map rather than editing the old one.
	 */
	private volatile Map<String, LogChannel> channels;

	private ClientHandler handler;

	private Timer timer;

	private NetworkReceiver networkReceiver;

	private HandlerThread handlerThread;

	private Context context;

	private static String tag = "SDKClient";

	private SDKClient(Context context) {
		this.context = context;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		networkReceiver = new NetworkReceiver();
		context.registerReceiver(networkReceiver, intentFilter);
	}

	/**
	 * Falls back to the "default" entry when the action has no channel of its own; createChannels
	 * adds only "default".
	 */
	private LogChannel getChannel(String action) {
		for (Map.Entry<String, LogChannel> entry : channels.entrySet()) {
			System.out.println(entry.getKey());
		}

		LogChannel channel = channels.get(action);
		if (channel == null) {
			channel = channels.get("default");
		}

		return channel;
	}

	/**
	 * synchronized so that concurrent first calls build just one client. The context from the
	 * first call is kept for the client's lifetime, and later contexts are ignored.
	 */
	public synchronized static SDKClient getInstance(Context context) {
		if (instance == null) {
			instance = new SDKClient(context);
			instance.init(context);
		}

		return instance;
	}

	/**
	 * The throttles use a fixed count of 30 and a time of 1. Besides returning the map, this
	 * method assigns this.channels itself.
	 */
	private Map<String, LogChannel> createChannels(ConfigStore config) {
		Map<String, LogChannel> channels = new HashMap<String, LogChannel>();

		ComponentFactory componentFactory = new ComponentFactory();

		String host = config.getHost();
		String port = config.getPort();

		com.telnero.ecard.framework.dataacquisition.b.Logger recordFactory = componentFactory.createRecordFactory();

		Sender transport = componentFactory.createTransport(config.getSendMode(), host, port, config.getPath());

		ResourceManager sendThrottle = componentFactory.createThrottle(30, 1);

		ResourceManager retryThrottle = componentFactory.createThrottle(30, 1);

		ResourceManager flushThrottle = componentFactory.createThrottle(30, 1);

		LogChannel channel = new LogChannel(transport, recordFactory, config, sendThrottle, retryThrottle, flushThrottle);

		// default
		channels.put("default", channel);

		this.channels = channels;

		return channels;
	}

	private void flushChannel(Context ctx, LogChannel channel) {
		if (channel != null) {
			channel.getSender().sendBatch(ctx);
		}
	}

	private void init(final Context context) {
		Logger.info(tag, "sdkclient init");
		ConfigStore configStore = new ConfigStore().load(context);
		if (configStore != null) {
			channels = createChannels(configStore);
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					timingRefresh(context);
				}
			};

			timerTask.scheduledExecutionTime();

			timer = new Timer();

			SharedPreferences preferences = context.getSharedPreferences("instrumentationsdkcfg", Context.MODE_PRIVATE);

			// The period is read once, here, so a refresh_period fetched later takes effect only
			// when a new client is built. The first run comes after 1 ms, so the config is fetched
			// almost at once on the timer thread.
			long refreshPeriod = preferences.getLong("refresh_period", 1000 * 60 * 60 * 24 * 2);

			timer.schedule(timerTask, 1, refreshPeriod);

			handlerThread = new HandlerThread(ClientHandler.class.getName(), 10);

			handlerThread.start();

			// handler is non-null only from here until stop; while it is null, enqueueLog and
			// onNetworkAvailable drop their messages.
			handler = new ClientHandler(handlerThread.getLooper());
		}

	}

	/**
	 * Carries one event's map and priority from the caller's thread to the handler thread inside
	 * Message.obj.
	 */
	private class Payload {
		public Map<String, String> params;
		public int priority;
	}

	/**
	 * Runs on the handler thread. Priority 0 sends only the new record with sendOne; any other
	 * value flushes the channel's whole batch with sendBatch. A null record sends nothing.
	 */
	private void doLog(Map<String, String> params, int priority) {
		Logger.verbose(tag, "dolog");
		LogChannel channel = getChannel("default");
		if (channel != null) {
			UserAction action = channel.buildRecord(context, params, priority);
			if (action != null) {
				Logger.verbose(tag, "Log index:"+action.getId()+"    logpriority:"+priority);
				if (priority == 0) {
					channel.getSender().sendOne(context, action);
				} else {
					SDKClient.this.flushChannel(context, channel);
				}
			}
		}
	}

	/**
	 * fetchConfigAsync calls ConfigUpdater.fetchConfig directly and blocks until the download and
	 * commit finish, so the load below already sees the new settings before the channels are
	 * rebuilt.
	 */
	private void timingRefresh(Context context) {
		Logger.info(tag, "timingRefresh called");
		fetchConfigAsync(context);
		ConfigStore configStore = new ConfigStore().load(context);
		channels = createChannels(configStore);
	}

	/**
	 * Each part is nulled after it is shut down, so a repeated call skips it. HandlerThread.quit
	 * discards messages still in the queue. Clearing instance lets getInstance build a new client.
	 */
	private void stop() {
		Logger.debug(tag, "stop SDKClientThread");
		if (instance != null) {
			if (instance.timer != null) {
				instance.timer.cancel();
				instance.timer = null;
			}
			if (instance.networkReceiver != null) {
				instance.context.unregisterReceiver(instance.networkReceiver);
				instance.networkReceiver = null;
			}
			if (instance.handlerThread != null && instance.handler != null) {
				instance.handlerThread.quit();
				instance.handlerThread = null;
				instance.handler = null;
			}
		}
		if (instance != null) {
			instance = null;
		}
	}

	public void onLoginOut() {
		Logger.debug(tag, "onReceiveLoginOutSuccess");
		this.stop();
	}

	/**
	 * Returns at once. The map is handed over without a copy, so callers should not change it
	 * afterwards.
	 */
	public void enqueueLog(final Map<String, String> params, final int priority) {
		if (null != handler) {
			Payload payload = new Payload();
			payload.params = params;
			payload.priority = priority;
			Message msg = new Message();
			msg.obj = payload;
			msg.what = 100;
			handler.sendMessage(msg);
		}
	}

	private void fetchConfigAsync(Context ctx) {
		ConfigUpdater.fetchConfig(ctx);
	}

	public void saveCommonInfo(Map<String, String> map) {
		CommonInfoPrefs.putAll(context,map);
	}
	
	/**
	 * Runs on the thread that delivers broadcasts, the main thread by default. It only posts
	 * message 101, and only when the active network reports that it is available.
	 */
	class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				Logger.verbose(tag, "NetworkStateHelper    NetworkInfo isAvailable:" + mNetworkInfo.isAvailable());
				if (mNetworkInfo.isAvailable()) {
					onNetworkAvailable();
				}
			}
		}
	}
	

	/**
	 * 网络可用时通知处理线程发送缓存的日志
	 */
	void onNetworkAvailable(){
		if (null != handler) {
			Message msg = new Message();
			msg.what = 101;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Handles message 100 by passing its Payload to doLog and message 101 by flushing the default
	 * channel; any other code does nothing.
	 */
	private class ClientHandler extends Handler {
		public ClientHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100: {// log
				if (msg.obj != null) {
					Payload payload = (Payload) msg.obj;
					SDKClient.this.doLog(payload.params, payload.priority);
				}
				break;
			}
			case 101:{ // 网络可用,发送
				LogChannel channel = SDKClient.this.getChannel("default");
				SDKClient.this.flushChannel(context, channel);
				break;
			}
			}
		}
	}

}
