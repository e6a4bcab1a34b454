/*
 * Builds the change list for syncing the phone's calendar. It reads event occurrences for the next
 * 14 days from the system calendar provider and loads the copy stored in a local SQLite table
 * through CalendarDbManager. It then tags each differing record with state "0" (only in the system
 * calendar), "1" (only in the local copy) or "2" (same id, different content). Callers run
 * compareCalendars to get that list, then applyChange for each record so the local table matches
 * what was reported. clearLocalData empties the table. These three methods are synchronized on the
 * single shared instance.
 */
package com.lorvitro.phone.bt.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import com.lorvitro.phone.bt.log.Logger;

public class CalendarController {
	private Context context;
	private CalendarDbManager dbManager;
	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed object.
	 */
	private static volatile CalendarController instance = null;

	/**
	 * Only the first call's context is used, and it is reduced to the application context so the
	 * singleton keeps no Activity alive; later calls ignore their argument.
	 */
	public static CalendarController getInstance(Context context) {
		if (instance == null) {
			synchronized (CalendarController.class) {
				if (instance == null) {
					instance = new CalendarController(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private CalendarController(Context context) {
		this.context = context;
		this.dbManager = new CalendarDbManager(this.context);
		Logger.debug("CalController", "CalendarController-------->start");
	}

	/**
	 * Converts each reminder's lead time from minutes to seconds and joins them with "::".
	 * Reminders of 10 and 30 minutes give "600::1800", and an event without reminders gives "".
	 * Rows whose minutes cell is null are skipped.
	 */
	private String getReminders(int eventId) {
		Cursor cursor = CalendarContract.Reminders.query(context.getContentResolver(), eventId, null);
		ArrayList<String> reminsList = new ArrayList<>();
		while (cursor.moveToNext()) {
			String value = getColumnString(cursor, CalendarContract.Reminders.MINUTES);
			if (value != null) {
				value = String.valueOf(Integer.parseInt(value) * 60);
				reminsList.add(value);
			}
		}
		cursor.close();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < reminsList.size(); i++) {
			if (i == reminsList.size() - 1) {
				builder.append(reminsList.get(i));
			} else {
				builder.append(reminsList.get(i)).append("::");
			}
		}
		Logger.debug("CalController", "提醒: " + builder);
		return builder.toString();
	}

	/**
	 * Looks the column index up by name on every call; the CalendarData setters turn a null cell
	 * into "".
	 */
	private String getColumnString(Cursor cursor, String column) {
		String value;
		int columnIndex = cursor.getColumnIndex(column);
		value = cursor.getString(columnIndex);
		return value;
	}

	/**
	 * Sorts records into three outcomes by composite event id. For system {A,B} and local {B,C}, C
	 * is tagged "1", A is tagged "0", and B is added as "2" only if equals finds its content
	 * changed. Both input lists are modified in place.
	 */
	private ArrayList<CalendarData> mergeEvents(ArrayList<CalendarData> sysEvents, ArrayList<CalendarData> loclEvents) {
		ArrayList<CalendarData> resultCalendarEvents = new ArrayList<>();
		ArrayList<String> sysCalendarEventId = new ArrayList<>();
		ArrayList<String> loclCalendarEventId = new ArrayList<>();
		// The id lists are built before any removal, so each pass checks against the other side's
		// full set of ids.
		for (int i = 0; i < sysEvents.size(); i++) {
			CalendarData data = sysEvents.get(i);
			sysCalendarEventId.add(data.getEventId());
		}
		for (int i = 0; i < loclEvents.size(); i++) {
			CalendarData data = loclEvents.get(i);
			loclCalendarEventId.add(data.getEventId());
		}
		// Iterator.remove allows dropping entries while walking the list, which leaves only shared
		// ids for the last pass.
		for (Iterator<CalendarData> iterator = loclEvents.iterator(); iterator.hasNext(); ) {
			CalendarData calendarEvent = iterator.next();
			if (!sysCalendarEventId.contains(calendarEvent.getEventId())) {
				calendarEvent.setState("1");
				resultCalendarEvents.add(calendarEvent);
				iterator.remove();
			}
		}
		for (Iterator<CalendarData> iterator = sysEvents.iterator(); iterator.hasNext(); ) {
			CalendarData calendarEvent = iterator.next();
			if (!loclCalendarEventId.contains(calendarEvent.getEventId())) {
				calendarEvent.setState("0");
				resultCalendarEvents.add(calendarEvent);
				iterator.remove();
			}
		}
		for (CalendarData sysCalendarEvent : sysEvents) {
			String sysEventId = sysCalendarEvent.getEventId();
			for (CalendarData loclCalendarEvent : loclEvents) {
				String loalEventId = loclCalendarEvent.getEventId();
				if (loalEventId.equals(sysEventId)) {
					// equals compares content fields only; start and end times are already part of
					// the id, so a moved occurrence never reaches this check.
					if (!sysCalendarEvent.equals(loclCalendarEvent)) {
						sysCalendarEvent.setState("2");
						resultCalendarEvents.add(sysCalendarEvent);
					}
					// The break that follows keeps the enhanced-for loop from advancing after the
					// list is modified; removal also shortens later searches.
					loclEvents.remove(loclCalendarEvent);
					break;
				}
			}
		}

		return resultCalendarEvents;
	}

	/**
	 * Builds "name,mail" entries joined by ";" and moves the organizer (relationship 2) to the
	 * front. A null or empty name is replaced by the mail value, so an unnamed organizer with mail
	 * M1 and an attendee N2 with mail M2 give "M1,M1;N2,M2".
	 */
	private String getAttendees(int eventId) {
		Cursor cursor = CalendarContract.Attendees.query(context.getContentResolver(), eventId, null);
		ArrayList<String> attList = new ArrayList<>();
		int relationship;
		String name, mail, nameMail;
		while (cursor.moveToNext()) {
			mail = getColumnString(cursor, CalendarContract.Attendees.ATTENDEE_EMAIL);
			name = getColumnString(cursor, CalendarContract.Attendees.ATTENDEE_NAME);
			relationship = cursor.getInt(cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP)); //1:表示参加者，2:表示组织者
			Logger.debug("CalController", "attendeeEmail: " + mail + "  attendee relationship: " + relationship);
			name = name == null ? mail : name;
			name = name != null && name.isEmpty() ? mail : name;
			nameMail = name + "," + mail;
			if (relationship == 2) { //1:表示参加者，2:表示组织者
				attList.add(0, nameMail);
			} else {
				attList.add(nameMail);
			}
		}
		cursor.close();

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < attList.size(); i++) {
			if (i == attList.size() - 1) {
				builder.append(attList.get(i));
			} else {
				builder.append(attList.get(i)).append(";");
			}
		}
		Logger.debug("CalController", "邀请人: " + builder);
		return builder.toString();
	}

	/**
	 * Returns an empty list without comparing when READ_CALENDAR is not granted on API 23 and
	 * above, or when the provider gives no cursor. When only one side has records, every record is
	 * tagged directly ("1" for local-only, "0" for system-only) and mergeEvents is not called.
	 */
	ArrayList<CalendarData> filterCalendarEvents() {
		Logger.debug("CalController", "---------------开始筛选日历数据---------------");
		ArrayList<CalendarData> calendarArray = new ArrayList<>();
		if (Build.VERSION.SDK_INT >= 23) {
			if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				Logger.debug("CalController", "---------------没有赋予日历权限,无法同步日历---------------");
				return calendarArray;
			}
		}
		calendarArray = readSystemEvents();
		if (calendarArray == null) {
			Logger.debug("CalController", "---------------没有日历权限,无法同步日历---------------");
			return new ArrayList<>();
		}
		ArrayList<CalendarData> loclCalendarEvents = dbManager.queryAll();

		Logger.debug("CalController", "系统日历的数量: " + calendarArray.size() + " 本地保存的日历数量: " + loclCalendarEvents.size());
		if (calendarArray.size() == 0 && loclCalendarEvents.size() == 0) {
			return calendarArray;
		} else if (calendarArray.size() == 0 && loclCalendarEvents.size() > 0) {
			for (int i = 0; i < loclCalendarEvents.size(); i++) {
				CalendarData data = loclCalendarEvents.get(i);
				data.setState("1");
			}
			return loclCalendarEvents;
		} else if (calendarArray.size() > 0 && loclCalendarEvents.size() == 0) {
			for (int i = 0; i < calendarArray.size(); i++) {
				CalendarData data = calendarArray.get(i);
				data.setState("0");
			}
			return calendarArray;
		}
		return mergeEvents(calendarArray, loclCalendarEvents);
	}

	/**
	 * Returns null only when the instances query gives no cursor. If an exception occurs while
	 * reading rows, it is logged and the rows read so far are still returned.
	 */
	private ArrayList<CalendarData> readSystemEvents() {
		Logger.debug("CalController", "---------------取出系统日历数据---------------");
		ArrayList<CalendarData> tmpCalendars = null;
		long start = System.currentTimeMillis();
		// Adds the raw offset, floors to midnight, then subtracts the raw offset, ignoring DST. For
		// example, at UTC+8 and 12:00 local, this gives 00:00 local today.
		int dayMilli = 86400000;
		int rawOffset = TimeZone.getDefault().getRawOffset();
		start = (start + rawOffset) / dayMilli * dayMilli;
		long startTime = start - rawOffset;
		// The window ends exactly 14 days after the local midnight computed above.
		long endTime = 14 * dayMilli + startTime;
		Cursor cursor = CalendarContract.Instances.query(context.getContentResolver(), null, startTime, endTime);
		ArrayList<CalendarData>  sysCalendarArray = new ArrayList<>();
		if (cursor == null) {
			Logger.debug("CalController", "---------------没赋予日历读取权限？？？---------------");
		} else {
			try {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						CalendarData data = new CalendarData();
						// The raw event id, not the composite one, keys the reminder and attendee
						// queries below, so every occurrence of an event shares them.
						int eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
						// Combining the event id with this occurrence's begin and end times makes
						// each occurrence of a recurring event a separate record. A rescheduled
						// occurrence therefore shows up as one "1" record plus one "0" record.
						data.setEventId(new StringBuilder().append(eventId).append("-").append(
								getColumnString(cursor, CalendarContract.Instances.BEGIN))
								.append("-").append(getColumnString(cursor, CalendarContract.Instances.END)).toString());
						data.setStartTime(getColumnString(cursor, CalendarContract.Instances.BEGIN));
						data.setEndTime(getColumnString(cursor, CalendarContract.Instances.END));
						//设置日历显示名称
						data.setDisplayName(getColumnString(cursor, CalendarContract.Instances.CALENDAR_DISPLAY_NAME));
						data.setTitle(getColumnString(cursor, CalendarContract.Instances.TITLE));
						data.setAllDay(getColumnString(cursor, CalendarContract.Instances.ALL_DAY));
						data.setDescription(getColumnString(cursor, CalendarContract.Instances.DESCRIPTION));
						data.setLocation(getColumnString(cursor, CalendarContract.Instances.EVENT_LOCATION));
						data.setRecurrenceRule(getColumnString(cursor, CalendarContract.Instances.RRULE));
						data.setTimeZone(getColumnString(cursor, CalendarContract.Instances.EVENT_TIMEZONE));
						data.setDuration(getColumnString(cursor, CalendarContract.Instances.DURATION));
						//查询提醒时间
						data.setRemindTime(getReminders(eventId));
						//查询参与者
						data.setAttendees(getAttendees(eventId));
						sysCalendarArray.add(data);
						Logger.debug("CalController", "取出系统日历：" + data.toString());
					}
				} else {
					Logger.debug("CalController", "CalendarEvent is zero or CalendarEvent is null");
				}
			} catch (Exception e) {
				Logger.exception("CalController", "获取系统日历数据出错", e);
			} finally {
				cursor.close();
			}
			tmpCalendars = sysCalendarArray;
		}

		return tmpCalendars;
	}

	/**
	 * Wraps filterCalendarEvents with timing and logging. Being synchronized with applyChange and
	 * clearLocalData, a comparison never overlaps a change to the local table.
	 */
	public synchronized ArrayList<CalendarData> compareCalendars() {
		long startTime = System.currentTimeMillis();
		ArrayList<CalendarData> diffEvents = filterCalendarEvents();
		Logger.debug("CalController", "对比所需的时间: " + (System.currentTimeMillis() - startTime) + " 毫秒");
		Logger.debug("CalController", "对比后的数据： " + diffEvents);
		return diffEvents;
	}

	/**
	 * Brings the local table in line with one reported record. "0" inserts it, "1" deletes every
	 * row with its id, and "2" deletes and then reinserts with the new content. Other numbers do
	 * nothing, and a non-numeric state throws NumberFormatException.
	 */
	synchronized void applyChange(CalendarData data) {
		Logger.debug("CalController", "此条日历已经被发送，插入数据库: " + data);
		switch (Integer.parseInt(data.getState())) {
			case 0:
				dbManager.insert(data);
				break;
			case 1:
				dbManager.deleteByCalendarId(data.getEventId());
				break;
			case 2:
				dbManager.deleteByCalendarId(data.getEventId());
				dbManager.insert(data);
				break;
		}
	}

	/**
	 * After this, the next compareCalendars tags every system event in the window as "0".
	 */
	synchronized void clearLocalData() {
		dbManager.deleteAll();
	}
}
