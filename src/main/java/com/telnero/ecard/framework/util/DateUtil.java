/*
 * Converts between "yyyy-MM-dd HH:mm:ss" text, epoch seconds and formatted dates, using the
 * device's default time zone. Both formatters return their input unchanged when it is empty or not
 * all digits, and they treat digit input as milliseconds.
 */
package com.telnero.ecard.framework.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * 转换yyyy-MM-dd HH:mm:ss格式的字符串为时间戳
	 */
	public static String toTimestamp(String beforeTime) {
		String timestamp = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date date = format.parse(beforeTime);
			// Takes the first ten digits of the millisecond value as seconds; for example,
			// 1500000000123 gives "1500000000". Any parse failure, including a value shorter than
			// ten digits, returns null.
			timestamp = String.valueOf(date.getTime()).substring(0, 10);
		} catch (ParseException e) {
		} catch (Throwable th) {
		}
		
		return timestamp;
	}

	/**
	 * 格式化：月份 年份 转换毫秒为 MM/yy
	 */
	public static String formatMonthYear(String timestamp){
		String data = timestamp;
		// Only a non-empty, all-digit string is parsed as milliseconds; anything else, such as
		// "abc", is returned as given.
		if(!TextUtils.isEmpty(data)&&TextUtils.isDigitsOnly(data) ){
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			calendar.setTimeInMillis(Long.parseLong(data));
			SimpleDateFormat sf = new SimpleDateFormat("MM/yy", Locale.CHINESE);
			data = sf.format(calendar.getTime());
		}
		return data;
	}

	/**
	 * 格式化：格式化为  yyyy-MM-dd
	 */
	public static String formatDate(String timestamp){
		String data = timestamp;
		if(!TextUtils.isEmpty(data)&&TextUtils.isDigitsOnly(data) ){
			Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
			calendar.setTimeInMillis(Long.parseLong(data));
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
			data = sf.format(calendar.getTime());
		}
		return data;
	}

}
