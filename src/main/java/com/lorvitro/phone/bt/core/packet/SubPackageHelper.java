/*
 * Splits outgoing strings into header-tagged chunks and hands them one at a time to a sender that
 * polls this class. sendData either decomposes a request at once into taskStack or, while a
 * transfer is active, paused or being decomposed, parks it in waitingTasks until doNextTask is
 * called. The sender calls nextPackage, which keeps returning the same package until
 * setSendSuccessful clears it. A timer fires onLooperTimeout after 3 seconds without polling while
 * work is pending, and listener callbacks report start, completion and busy changes.
 */
package com.lorvitro.phone.bt.core.packet;

import android.text.TextUtils;

import com.lorvitro.phone.bt.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SubPackageHelper {
	/**
	 * Set only for the span of one decompose-and-push inside sendData; requests that arrive
	 * meanwhile are parked.
	 */
	private boolean decomposing = false;

	private int currentType = -1;
	/**
	 * While true, every sendData call is parked, but packages already queued still go out through
	 * nextPackage.
	 */
	private boolean paused = false;
	/**
	 * A FIFO queue: packages leave in the order they were pushed, and acks wait behind any data
	 * already queued.
	 */
	private BlockingQueue<SubPackage> taskStack = new LinkedBlockingQueue<SubPackage>();
	private BlockingQueue<SendTask> waitingTasks = new LinkedBlockingQueue<SubPackageHelper.SendTask>();
	/**
	 * Refreshed by startLooper and by each nextPackage call; the timer measures inactivity from
	 * this value.
	 */
	private long lastActiveTime;
	private Timer timer;
	private LooperTimeoutTask timerTask;

	private long lastPollTime;
	/**
	 * Flips to true in pushToStack and back to false in takeFromStack, and each of those flips
	 * fires onBusyChanged once.
	 */
	private boolean sending;

	/**
	 * A package that has been handed out but not yet confirmed; nextPackage returns it again until
	 * setSendSuccessful clears it.
	 */
	private SubPackage lastPackage;
	private DataStateListener listener;

	private void pushToStack(List<SubPackage> packageList) {
		if (packageList == null || packageList.size() == 0) {
			return;
		}
		for (SubPackage pack : packageList) {
			taskStack.add(pack);
		}
		if (!sending) {
			sending = true;
			if (listener != null)
				listener.onBusyChanged(currentType, true);
			else
				Logger.error("SubPackageHelper", "onDataStateListener is null");
		}
		Logger.debug("SubPackageHelper", "TackStack all size: "
				+ taskStack.size());
	}

	/**
	 * The ack copies only the type and carries end flag 1, size 0, index 0 and an empty payload,
	 * so hasData is false and takeFromStack skips the start and done callbacks for it.
	 */
	public static SubPackage createAck(SubPackage subPackage) {
		Logger.debug("SubPackageHelper", "create ack for subpackage");
		if (subPackage == null || subPackage.isIncomplete()) {
			return null;
		}
		byte[] data = new byte[0];
		SubPackageHead head = new SubPackageHead(subPackage.getHead()
				.getType(), 1, data.length, 0);
		SubPackage ack = new SubPackage();
		ack.setHead(head);
		ack.setData(data);
		return ack;
	}

	private List<SubPackage> decompose(int type, String data) {
		Logger.debug("SubPackageHelper", "decomposeData type: " + type
				+ ", data: " + data);
		List<SubPackage> packages = new ArrayList<SubPackage>();
		SubPackage subPackage;
		// Null or empty input yields no packages, so pushToStack leaves sending unchanged.
		if (TextUtils.isEmpty(data))
			return packages;

		byte[] rawDatas;
		try {
			// Type 16 maps each char to one byte through ISO-8859-1; other types use the platform
			// default charset, so a multi-byte character can be split across two chunks.
			if (type == 16) {
				rawDatas = data.getBytes("ISO-8859-1");
			} else {
				rawDatas = data.getBytes();
			}
		} catch (UnsupportedEncodingException e) {
			rawDatas = data.getBytes();
			Logger.error("SubPackageHelper", "charset is not supported");
		}
		byte[] dataPart = null;
		boolean isLastSplit = false;
		Logger.debug("SubPackageHelper", "decomposeData data size: "
				+ rawDatas.length);
		int i = 0;
		while (i < rawDatas.length) {
			subPackage = new SubPackage();
			// ceil(i/500) numbers the chunks 0, 1, 2 and so on; after a 499-byte chunk, i is one
			// short of a multiple of 500 and ceil still gives the next index, e.g. i=999 gives 2.
			int index = (int) Math.ceil((double) i / 500);
			int dataSize = 500;
			if ((i + 500) == rawDatas.length) {
				// a chunk ending exactly at the end is cut to 499 bytes, the last byte follows alone
				dataSize = 499;
				isLastSplit = true;
			} else if ((i + 500) > rawDatas.length) {
				dataSize = rawDatas.length - i;
			}
			int isOver = 0;
			// Worked cases: 300 bytes give one chunk with index 0 and the end flag set. 1200 bytes
			// give 500, 500 and 200 with indexes 0 to 2, and the last is flagged because 1200/500
			// is 2. 1000 bytes give 500, 499 and 1, and the 1-byte chunk at i=999 has index 2 and
			// is the flagged one.
			if (index == rawDatas.length / 500) {
				isOver = 1;
			}
			Logger.debug("SubPackageHelper",
					"decomposeData subPackage create i: " + index
							+ ", dataSize: " + dataSize + ", isOver: " + isOver);
			subPackage.setHead(new SubPackageHead(type, isOver, dataSize,
					index));
			dataPart = Arrays.copyOfRange(rawDatas, i, i + dataSize);
			subPackage.setData(dataPart);
			packages.add(subPackage);
			if (isLastSplit) {
				isLastSplit = false;
				i += 499;
				continue;
			}
			i += 500;
		}
		Logger.debug("SubPackageHelper", "decomposeData subPackage size: "
				+ packages.size());
		return packages;
	}

	private void pushSingle(SubPackage subPackage) {
		List<SubPackage> list = new ArrayList<SubPackage>();
		list.add(subPackage);
		pushToStack(list);
	}

	/**
	 * Returns null when nothing is queued. onStart and onSendDone fire when a package is dequeued
	 * for sending, not after it is sent, and a single-chunk transfer fires both.
	 */
	private SubPackage takeFromStack() {
		SubPackage subPackage = null;
		Logger.debug("SubPackageHelper",
				"removeFromTaskStack--befor remove TaskStack size: "
						+ taskStack.size());
		if (!taskStack.isEmpty()) {
			try {
				subPackage = taskStack.take();
				if (subPackage.hasData()) {
					SubPackageHead head = subPackage.getHead();
					Logger.info("SubPackageHelper",
							"the package which will be sending is: "
									+ head.getDataIndex());
					if (head.isFirstPackage()) {
						Logger.info("SubPackageHelper",
								"the package which will be sending is an start package");
						if (listener != null) {
							listener.onStart(head.getType());
						}
					}
					if (head.isOver()) {
						Logger.info("SubPackageHelper",
								"the package which will be sending is an over package");
						if (listener != null) {
							listener.onSendDone(head.getType());
						}
					}
				} else {
					Logger.info("SubPackageHelper",
							"the package which will be sending is an ACK package");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Checked even when nothing was taken, so the busy-off callback follows the dequeue of the
		// last package.
		if (taskStack.isEmpty() && sending) {
			sending = false;
			if (listener != null)
				listener.onBusyChanged(currentType, false);
		}
		return subPackage;
	}

	/**
	 * Resets sending without calling onBusyChanged, unlike clearAll.
	 */
	private void clearTaskStack() {
		Logger.info("SubPackageHelper", "cleanTaskStack");
		taskStack.clear();
		sending = false;
		lastPackage = null;
	}

	/**
	 * Creates the timer once, and later calls only reset the inactivity clock. The check runs
	 * first after 3 seconds and then every 3 seconds on the Timer's own thread.
	 */
	public void startLooper() {
		Logger.debug("SubPackageHelper", "helper startDataLooper");
		this.lastActiveTime = System.currentTimeMillis();
		if (timer == null) {
			timer = new Timer();
			timerTask = new LooperTimeoutTask();
			final int DATA_LOOPER_CHECK_PERIOD = 3000;
			timer.schedule(timerTask, DATA_LOOPER_CHECK_PERIOD,
					DATA_LOOPER_CHECK_PERIOD);
		}
	}

	public void sendData(int type, String data) {
		// Type 8 first discards all parked requests and all queued or unconfirmed packages.
		// Because that also clears sending, a type 8 request is decomposed at once unless the
		// helper is paused or decomposing.
		if (8 == type) {
			Logger.info("SubPackageHelper", "sendData--cleanTaskWaitingList: "
					+ waitingTasks.size());
			clearWaitingTasks();

			Logger.info("SubPackageHelper", "sendData--cleanTaskStack: "
					+ taskStack.size());
			clearTaskStack();
		}
		// Parked requests are not retried automatically; the owner has to call doNextTask.
		if (sending || paused) {
			Logger.info("SubPackageHelper",
					"sending busy, so add to waiting queue[" + sending + " || "
							+ paused + "]");
			waitingTasks.add(new SendTask(type, data));
		} else if (decomposing) {
			Logger.info("SubPackageHelper",
					"decomposeDataing, so add to waiting queue");
			waitingTasks.add(new SendTask(type, data));
		} else {
			Logger.debug("SubPackageHelper", "sendData");
			decomposing = true;
			// currentType is the type that later onBusyChanged calls report.
			this.currentType = type;
			pushToStack(decompose(type, data));
			decomposing = false;
		}
	}

	/**
	 * The ack goes behind any packages already queued and turns sending on if it was off.
	 */
	public void addAck(SubPackage subPackage) {
		Logger.debug("SubPackageHelper", "addAckData");
		if (subPackage == null || subPackage.isIncomplete())
			return;
		SubPackage ack = createAck(subPackage);
		pushSingle(ack);
	}

	private class LooperTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// Fires on every 3-second tick while nextPackage has gone uncalled for 3 seconds and
			// sending is true or requests are parked; it never resets lastActiveTime itself, so it
			// keeps firing.
			if (System.currentTimeMillis() - lastActiveTime >= 3000
					&& (sending || !waitingTasks.isEmpty())) {
				if (listener != null) {
					Logger.debug("SubPackageHelper", "DataLooperTask send time out");
					listener.onLooperTimeout();
				}
			}

		}

	}

	public void setListener(DataStateListener listener) {
		this.listener = listener;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Cancels both the task and the timer and drops them, so a later startLooper builds a fresh
	 * Timer.
	 */
	public void stopLooper() {
		Logger.debug("SubPackageHelper", "helper stopDataLooper");
		if (timer != null) {
			timerTask.cancel();
			timer.cancel();
			timer = null;
			timerTask = null;
		}
	}

	/**
	 * Call order for the sender is nextPackage, transmit, setSendSuccessful, then nextPackage
	 * again; without the confirmation every call returns the same package. Returns null once the
	 * queue is empty.
	 */
	public SubPackage nextPackage() {
		lastActiveTime = System.currentTimeMillis();
		lastPollTime = System.currentTimeMillis();
		if (lastPackage != null) {
			Logger.info("SubPackageHelper",
					"continue to send last package");
			return lastPackage;
		} else {
			SubPackage subPack = takeFromStack();
			if (subPack == null) {
				return null;
			} else {
				lastPackage = subPack;
				return subPack;
			}
		}
	}

	public void setSendSuccessful() {
		Logger.debug("SubPackageHelper", "setSendSuccessful");
		lastPackage = null;
	}

	/**
	 * currentType is reset before the callback, so listeners receive type -1 here. Parked requests
	 * and the paused flag are left untouched.
	 */
	public void clearAll() {
		Logger.debug("SubPackageHelper", "clearAllData");
		taskStack.clear();
		currentType = -1;
		decomposing = false;
		lastPackage = null;
		if (sending) {
			sending = false;
			if (listener != null)
				listener.onBusyChanged(currentType, false);
		}
	}

	class SendTask {
		private int type;
		private String data;

		public SendTask(int type, String data) {
			this.type = type;
			this.data = data;
		}

		public int getType() {
			return type;
		}

		public String getData() {
			return data;
		}

	}

	/**
	 * Takes one parked request and runs it through sendData; if the helper is still busy, the
	 * request is parked again at the back of waitingTasks.
	 */
	public void doNextTask() {
		Logger.debug("SubPackageHelper", "doNextTask");

		if (!waitingTasks.isEmpty()) {
			try {
				SendTask task = waitingTasks.take();
				if (task != null) {
					int type = task.getType();
					String data = task.getData();
					Logger.info("SubPackageHelper", "doNextTask: send data["
							+ type + "]: " + data);
					sendData(type, data);
				} else {
					Logger.debug("SubPackageHelper",
							"doNextTask: waiting task is null");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Logger.info("SubPackageHelper", "doNextTask: no waiting task");
		}
	}

	public void clearWaitingTasks() {
		this.waitingTasks.clear();
	}
}
