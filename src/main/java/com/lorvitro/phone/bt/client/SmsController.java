package com.lorvitro.phone.bt.client;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorvitro.phone.bt.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 短信管理类 功能： 将已发送的短信插入到数据库 对比系统短信与本地保存的短信，取出新的短信
 */
class SmsController {
	/**
	 * Created once with the application context, so it never holds an Activity.
	 */
	private SmsDbManager dbManager;
	private static volatile SmsController instance = null;
	private Context context;

	private String smsUri = "content://sms";
	private static String addressColumn = "address";
	private static String bodyColumn = "body";

	private SmsController(Context context) {
		this.context = context;
		dbManager = new SmsDbManager(this.context);
	}

	/**
	 * Double-checked locking; this is safe only because instance is volatile. Any context works,
	 * since only its application context is kept.
	 */
	static SmsController getInstance(Context context) {
		if (instance == null) {
			synchronized (SmsController.class) {
				if (instance == null) {
					instance = new SmsController(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	// 取出本地短信和系统短信进行对比，返回新添加的短信
	ArrayList<SmsData> filterNewSms() {
		Logger.debug("MessageController", "---------------开始筛选短信数据---------------");
		ArrayList<SmsData> newList = new ArrayList<SmsData>();
		
		ArrayList<SmsData> systemSmsList = querySystemSms();// 取出系统短信收件箱的数据
		// With an empty inbox the local table is not pruned, and the result is empty.
		if (systemSmsList.size() == 0) {
			Logger.debug("MessageController", "系统短信收件箱数量为0");
		} else {
			ArrayList<SmsData> localSmsList = dbManager.queryAll();// 取出本地保存的数据
			ArrayList<String> systemIdList = new ArrayList<String>();
			ArrayList<String> localIdList = new ArrayList<String>();
			Logger.debug("MessageController", "系统短信的数量: " + systemSmsList.size()
					+ " 本地保存的短信数量: " + localSmsList.size());
			// A sendId is "_id:date", for example row 42 with date 1000 gives "42:1000". A reused
			// _id with another date therefore counts as a new message.
			for (int i = 0; i < systemSmsList.size(); i++) {
				systemIdList.add(systemSmsList.get(i).getSendId());
			}
			// Built before pruning. Pruned ids are absent from the system list, so they cannot
			// affect the new-message check below.
			for (int i = 0; i < localSmsList.size(); i++) {
				localIdList.add(localSmsList.get(i).getSendId());
			}
			// 将已经从系统中删除的数据也从本地数据库中删除
			for (Iterator<SmsData> iterator = localSmsList.iterator(); iterator.hasNext();) {
				SmsData smsData = iterator.next();
				// ArrayList.contains is linear, so this comparison is O(local × system).
				if (!systemIdList.contains(smsData.getSendId())) { // 已经从系统中删除了，则本地也删除
					Logger.debug("MessageController", "删除的短信" + smsData);
					dbManager.deleteBySendId(smsData.getSendId());
					iterator.remove();
				}
			}
			// 查看是否有新的短信
			for (SmsData smsData : systemSmsList) {
				// New messages are not stored here. Only saveSms records them, so they are
				// returned again until saved.
				if (!localIdList.contains(smsData.getSendId())) {
					newList.add(smsData);
				}
			}
		}
		return newList;

	}

	// 从系统中取出sms数据
	private ArrayList<SmsData> querySystemSms() {
		Logger.debug("MessageController", "---------------取出系统短信数据---------------");
		ContentResolver cr = context.getContentResolver();
		String sortOrder = null;
		// type = 1 limits the query to inbox messages.
		Cursor mCursor = cr.query(Uri.parse(smsUri), null, "type = "
				+ "1", null, sortOrder);
		ArrayList<SmsData> smsList = new ArrayList<SmsData>();
		// A null cursor or zero rows gives an empty list.
		if (mCursor != null && mCursor.getCount() > 0) {
			while (mCursor.moveToNext()) {
				SmsData sms = new SmsData();
				String msgAdress = mCursor.getString(mCursor
						.getColumnIndex(addressColumn));
				String msgBody = mCursor
						.getString(mCursor.getColumnIndex(bodyColumn));
				String msgDate = mCursor.getString(mCursor.getColumnIndex("date"));
				String msgID = mCursor.getString(mCursor.getColumnIndex("_id"));
				sms.setDate(msgDate);
				sms.setAddress(msgAdress);
				sms.setBody(msgBody);
				sms.setSendId(msgID + ":" +msgDate);
				smsList.add(sms);
				Logger.debug("MessageController", "查询到的手机系统短信: " + sms.toString());
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return smsList;
	}

	/**
	 * Shares the instance lock with saveSms and clearSms, so a comparison never interleaves with a
	 * write.
	 */
	synchronized ArrayList<SmsData> compareSms() {
		long start = System.currentTimeMillis();
		ArrayList<SmsData> newList = filterNewSms();
		Logger.debug("MessageController", "对比所需的时间: " + (System.currentTimeMillis() - start) + " 毫秒");
		Logger.debug("MessageController", "对比后的数据： " + newList);
		return newList;
	}

	// 插入到数据库
	synchronized void saveSms(SmsData smsData) {
		dbManager.insert(smsData);
		Logger.debug("MessageController", " 短信: " + smsData + " 已经被发送，插入数据库");
	}

	// 清除所有
	synchronized void clearSms() {
		dbManager.clearAll();
	}
}
