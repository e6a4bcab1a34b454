/*
 * Builds org.json objects for calendar events, SMS messages, location reports, device info and
 * login requests from plain values. Each builder fills its keys in one try block and prints any
 * JSONException without rethrowing it, returning whatever keys were set before the failure.
 * Calendar event and message identifiers are prefixed with the caller's account prefix and a
 * colon.
 */
package com.lorvitro.phone.bt.message;

import com.lorvitro.phone.bt.client.CalendarData;
import com.lorvitro.phone.bt.client.SmsData;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBuilder {
	public static JSONObject calendarEvent(CalendarData calendarData,
			String accountPrefix) {
		String type = calendarData.getState();
		String calendarId = calendarData.getEventId();
		String title = calendarData.getTitle();
		String attendees = calendarData.getAttendees();
		String description = calendarData.getDescription();
		String allDay = calendarData.getAllDay();
		String startTime = calendarData.getStartTime();
		String location = calendarData.getLocation();
		String remindTime = calendarData.getRemindTime();
		String endTime = calendarData.getEndTime();
		String eventTimezone = calendarData.getTimeZone();
		String duration = calendarData.getDuration();
		// State "1" sends only a short summary: title and description are cut to 20 chars plus
		// "...", so a 25-char title becomes 23 chars, and the time, place, reminder, attendee and
		// duration fields are blanked. Other states keep up to 40 chars of title and 1000 of
		// description with no ellipsis. type, title and description must be non-null here.
		if (type.equals("1")) {
			if (title.length() > 20)
				title = title.substring(0, 20) + "...";
			if (description.length() > 20)
				description = description.substring(0, 20) + "...";
			endTime = "";
			location = "";
			eventTimezone = "";
			remindTime = "";
			startTime = "";
			attendees = "";
			duration = "";
		} else {
			if (title.length() > 40)
				title = title.substring(0, 40);
			if (description.length() > 1000)
				description = description.substring(0, 1000);
		}

		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("calendarId", accountPrefix + ":" + calendarId);
			json.put("title", title);
			json.put("startTime", startTime);
			json.put("endTime", endTime);
			json.put("description", description);
			json.put("attendees", attendees);
			json.put("remindTime", remindTime);
			json.put("allDay", allDay);
			json.put("eventTimezone", eventTimezone);
			json.put("location", location);
			json.put("duration", duration);
			// recurrenceRule, lo and la are always sent empty for calendar events, and systemType
			// is fixed to "android".
			json.put("recurrenceRule", "");
			json.put("lo", "");
			json.put("la", "");
			json.put("systemType", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	public static JSONObject smsMessage(SmsData smsData, String accountPrefix) {
		String address = smsData.getAddress();
		String body = smsData.getBody();
		String date = smsData.getDate();
		String smsId = smsData.getSendId();

		JSONObject json = new JSONObject();
		try {
			// smsID depends on date: a null date gives an empty id, otherwise the id is
			// prefix:sendId. The other null fields become empty strings.
			json.put("smsID", date == null ? "" : accountPrefix + ":" + smsId);
			json.put("address", address == null ? "" : address);
			json.put("body", body == null ? "" : body);
			json.put("date", date == null ? "" : date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject locationReport(Double latitude, Double longitude,
			String type, long time) {

		JSONObject json = new JSONObject();
		try {
			json.put("la", latitude);
			json.put("lo", longitude);
			json.put("type", type);
			json.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject deviceInfo(String deviceName) {
		JSONObject json = new JSONObject();
		try {
			json.put("OSType", "Android");
			json.put("BLEName", deviceName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject loginRequest(String userName, String psw,
			String clientId, String type) {

		JSONObject json = new JSONObject();
		try {
			// Null credentials become empty strings, while type is put as given.
			json.put("userName", userName == null ? "" : userName);
			json.put("psw", psw == null ? "" : psw);
			json.put("clientId", clientId == null ? "" : clientId);
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
