/*
 * Works out which calendar entries must be sent by comparing the device calendar with a stored
 * copy, and records each entry once it has been sent. getEvents reads event instances from the
 * system calendar provider for a two-week window, loads the stored entries from ScheduleDao, and
 * tags each entry that differs with a state: "0" added, "1" deleted, "2" changed. The caller sends
 * those entries and passes each one back to saveEvent, which applies its state to the store so the
 * next comparison sees it as already in step. Both public methods lock the same singleton, so a
 * comparison and a store write never run at once.
 */
package com.telnero.ecard.model.schedule;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import com.lorvitro.phone.bt.client.CalendarData;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.dao.ScheduleDao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Singleton; the one instance holds the application context and a ScheduleDao bound to the userId
 * inherited from BaseModel.
 */
public class CalendarController extends BaseModel {

    /**
     * Stored copy of the entries already sent; it is the "local" side of every comparison.
     */
    private ScheduleDao store;
    private Context context;
    /**
     * Volatile so that double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CalendarController instance = null;

    private CalendarController(Context context) {
        super(context);
        this.context = context;
        store = new ScheduleDao(this.context, this.userId);
        Logger.info("Schedule_CalController", "CalendarController-------->start");
    }

    public static CalendarController getInstance(Context context) {

        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (CalendarController.class) {
                if (instance == null) {
                    // Keeping the application context rather than the caller's context stops the
                    // singleton from holding an Activity.
                    instance = new CalendarController(context
                            .getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * return 返回提醒的时间，格式为"0::300::600"，以两个冒号作为分割线，每条以秒为单位
     */
    @SuppressWarnings("ResourceType")
    private String getReminders(int event_id) {
        ContentResolver cr = context.getContentResolver();
        // Queries the Reminders table for one event; every reminder row for that event is read.
        Cursor remindersC = CalendarContract.Reminders.query(cr, event_id, null);
        ArrayList reminderData = new ArrayList();
        while (remindersC.moveToNext()) {
            String minutes = getColumnString(remindersC, Reminders.MINUTES);
            if (minutes != null) {
                // The provider stores minutes, but the result is in seconds, e.g. a reminder of 5
                // minutes becomes "300". A value that is not an integer throws, which ends the
                // read in readSystemCalendar's catch.
                int minute = Integer.parseInt(minutes) * 60;
                reminderData.add(String.valueOf(minute));
            }
        }
        remindersC.close();
        StringBuilder sb = new StringBuilder();
        // Joins with "::" only between items, so none gives "", one gives "300", and two give
        // "0::300".
        for (int i = 0; i < reminderData.size(); i++) {
            if (i == reminderData.size() - 1) {
                sb.append((String) reminderData.get(i));
            } else {
                sb.append((String) reminderData.get(i)).append("::");
            }
        }
        Logger.info("Schedule_CalController", "提醒: " + sb);
        return sb.toString();
    }

    private String getColumnString(Cursor cursor, String name) {
        // Returns the column as text; the callers rely on this for numeric columns such as times
        // and the all-day flag too.
        return cursor.getString(cursor.getColumnIndex(name));
    }

    /**
     * 将两个日程集合对比，找出两者之间的差异(删除的，更改的，增加的)
     */
    private ArrayList<CalendarData> diffEvents(ArrayList<CalendarData> systemEvents,
                                               ArrayList<CalendarData> localEvents) {

        // Mutates both input lists: matched and unmatched entries are removed as they are handled,
        // and the state field of each returned object is set in place.
        ArrayList<CalendarData> diffEvents = new ArrayList<CalendarData>();
        ArrayList systemEventIds = new ArrayList();
        ArrayList localEventIds = new ArrayList();

        for (int j = 0; j < systemEvents.size(); j++) {
            String sEventId = systemEvents.get(j).getEventId();
            systemEventIds.add(sEventId);
        }

        for (int j = 0; j < localEvents.size(); j++) {
            String lEventId = localEvents.get(j).getEventId();
            localEventIds.add(lEventId);
        }

        // A stored id that no longer appears among system ids is a deletion; removing it here
        // leaves only ids that may be matched in the third pass.
        Iterator iterator = localEvents.iterator();
        while (iterator.hasNext()) {
            CalendarData ld = (CalendarData) iterator.next();
            if (!systemEventIds.contains(ld.getEventId())) {
                ld.setState("1");
                diffEvents.add(ld);
                iterator.remove();
            }
        }

        // A system id never stored before is an addition; after this loop both lists hold only ids
        // present on both sides.
        Iterator iterator2 = systemEvents.iterator();
        while (iterator2.hasNext()) {
            CalendarData sd = (CalendarData) iterator2.next();
            if (!localEventIds.contains(sd.getEventId())) {
                sd.setState("0");
                diffEvents.add(sd);
                iterator2.remove();
            }
        }


        // Pairs each remaining system entry with the stored entry of the same id. The inner loop
        // breaks right after removing, so the list is not iterated further after the change.
        for (CalendarData systemEvent : systemEvents) {
            String systemEventId = systemEvent.getEventId();
            for(CalendarData e : localEvents) {
                if (e.getEventId().equals(systemEventId)) {
                    // Whether two entries differ is decided by CalendarData.equals; only unequal
                    // pairs are reported, and the system version is the one returned.
                    if (!systemEvent.equals(e)) {
                        systemEvent.setState("2");
                        diffEvents.add(systemEvent);
                    }
                    // Dropping the matched stored entry shortens later inner scans.
                    localEvents.remove(e);
                    break;
                }
            }
        }


        return diffEvents;
    }

    /**
     * 返回参与者 格式为"姓名,邮箱;姓名,邮箱"，以分号隔开，组织者排在最前
     */
    @SuppressWarnings("ResourceType")
    private String getAttendees(int event_id) {
        ContentResolver cr = context.getContentResolver();
        Cursor attendeesC = CalendarContract.Attendees
                .query(cr, event_id, null);
        // Raw list of "name,email" strings; the organizer goes to the front.
        ArrayList attendeesData = new ArrayList();
        while (attendeesC.moveToNext()) {
            String attendeesEmail = getColumnString(attendeesC,
                    CalendarContract.Attendees.ATTENDEE_EMAIL);
            String attendeesName = getColumnString(attendeesC,
                    Attendees.ATTENDEE_NAME);
            int attendeesR = attendeesC.getInt(attendeesC
                    .getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP));

            Logger.info("Schedule_CalController", "attendeeEmail: " + attendeesEmail + "  attendee relationship: " + attendeesR);
            // A missing or empty name falls back to the email, so the pair becomes "email,email".
            if (attendeesName == null) {
                attendeesName = attendeesEmail;
            }
            if (attendeesName != null && attendeesName.isEmpty()) {
                attendeesName = attendeesEmail;
            }
            String attendee = attendeesName + "," + attendeesEmail;
            // 2 is Attendees.RELATIONSHIP_ORGANIZER. Inserting at index 0 puts the organizer
            // first; if several rows have it, the last one read ends up first.
            if (attendeesR == 2) {
                attendeesData.add(0,attendee);
            } else {
                attendeesData.add(attendee);
            }

        }
        attendeesC.close();
        StringBuilder sb = new StringBuilder();
        // Joined with ";", e.g. organizer "Ann,a@x" then "Bob,b@x" gives "Ann,a@x;Bob,b@x".
        for (int i = 0; i < attendeesData.size(); i++) {
            if (i == attendeesData.size() - 1) {
                sb.append((String) attendeesData.get(i));
            } else {
                sb.append((String) attendeesData.get(i)).append(";");
            }
        }
        Logger.info("Schedule_CalController", "邀请人: " + sb);
        return sb.toString();
    }

    /**
     * 筛选日程，以下两种情况不进行日程对比
     * 1.当两端没有日历数据
     * 2.当其中一端没有日历数据
     * 状态: ACTION_DELETED = 1 ACTION_ADDED = 0 ACTION_CHANGED = 2
     */
    private ArrayList<CalendarData> filterCalendarEvents() {
        Logger.info("Schedule_CalController", "---------------开始筛选日历数据---------------");
        // Runtime permission checks exist only from Android 6.0; without READ_CALENDAR, an empty
        // list is returned and nothing is marked as deleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                Logger.info("Schedule_CalController", "---------------没有赋予日历权限,无法同步日历---------------");
                return new ArrayList<CalendarData>();
            }
        }
        // A null result means the provider returned no cursor, which is treated the same as
        // missing permission rather than as an empty calendar.
        ArrayList<CalendarData> systemEvents = readSystemCalendar();
        if (systemEvents == null) { //查询系统日历失败，视为没有日历权限
            Logger.info("Schedule_CalController", "---------------没有日历权限,无法同步日历---------------");
            return new ArrayList<CalendarData>();
        }
        ArrayList<CalendarData> localEvents = store.getLocalCalendarEvents();
        Logger.info("Schedule_CalController", "系统日历的数量: " +
                systemEvents.size()
                + " 本地保存的日历数量: "
                + localEvents.size());
        // When one side is empty no comparison is needed; the other side's whole list is returned
        // with one state, e.g. an empty window with 3 stored entries yields those 3 marked "1".
        if (systemEvents.size() == 0 && localEvents.size() == 0) {
            return new ArrayList<CalendarData>();
        } else if (systemEvents.size() == 0 && localEvents.size() > 0) {
            for (int a = 0; a < localEvents.size(); a++) {
                CalendarData ld = localEvents.get(a);
                ld.setState("1");
            }
            return localEvents;
        } else if (systemEvents.size() > 0 && localEvents.size() == 0) {
            for (int a = 0; a < systemEvents.size(); a++) {
                CalendarData sd = systemEvents.get(a);
                sd.setState("0");
            }
            return systemEvents;
        } else {
            // Both sides have data, so the three-pass comparison decides a state for each entry.
            return diffEvents(systemEvents, localEvents);
        }
    }

    /**
     * 读取系统日历中从当天0点(按本地时区)起两周内的日程实例
     */
    @SuppressWarnings("ResourceType")
    private ArrayList<CalendarData> readSystemCalendar() {

        Logger.info("Schedule_CalController", "---------------取出系统日历数据---------------");
        long calStartTime;
        // Adding the raw offset, truncating to a day boundary and then subtracting the raw offset
        // puts the start on a local midnight. For example, at UTC+8 the offset is 28,800,000 ms, so 00:00 UTC becomes
        // 16:00 UTC of the previous day, which is 00:00 local. getRawOffset excludes daylight
        // saving, so DST is not applied.
        calStartTime = ((System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / (1000 * 60 * 60 * 24))
                * (1000 * 60 * 60 * 24);
        calStartTime -= TimeZone.getDefault().getRawOffset();
        // The window is 14 days: 1000 * 60 * 60 * 24 * 14 = 1,209,600,000 ms after the local
        // midnight. The long literal keeps the product out of int range problems.
        long calStop = calStartTime + (1000L * 60 * 60 * 24 * 14);
        ArrayList<CalendarData> systemEvents = null;
        ContentResolver cr = context.getContentResolver();
        // Instances expands recurring events, so one recurring event can give several rows in the
        // window.
        Cursor instancesCursor = CalendarContract.Instances.query(cr, null, calStartTime,
                calStop);
        systemEvents = new ArrayList<CalendarData>();
        // The empty list made just above is discarded here; callers read null as "cannot read the
        // calendar".
        if (instancesCursor == null) {
            Logger.info("Schedule_CalController", "---------------没赋予日历读取权限？？？---------------");
            return null;
        }
        try {
            // Any exception while reading rows is logged and swallowed, so the entries built
            // before it are still returned.
            if (instancesCursor.getCount() > 0) {
                while (instancesCursor.moveToNext()) {
                    CalendarData sd = new CalendarData();
                    int event_id = instancesCursor.getInt(instancesCursor
                            .getColumnIndex(Instances.EVENT_ID));
                    String beginTime = getColumnString(instancesCursor,
                            Instances.BEGIN);
                    String endTime = getColumnString(instancesCursor,
                            Instances.END);

                    // The id combines the event id with the instance's begin and end times, so
                    // each occurrence is its own entry, e.g. event 42 from 1000 to 2000 gives
                    // "42-1000-2000". Moving an occurrence changes its id, so it shows as a delete
                    // plus an add rather than a change.
                    sd.setEventId(event_id + "-" + beginTime + "-" + endTime); //本地日历ID 用于标示唯一一个日历事务
                    sd.setStartTime(beginTime); //开始时间
                    sd.setEndTime(endTime); //日历结束时间
                    sd.setDisplayName(getColumnString(instancesCursor,
                            Instances.CALENDAR_DISPLAY_NAME)); //日历账号
                    sd.setTitle(getColumnString(instancesCursor,
                            Instances.TITLE)); //主题
                    sd.setAllDay(getColumnString(instancesCursor,
                            Instances.ALL_DAY)); //整天
                    sd.setDescription(getColumnString(instancesCursor,
                            Instances.DESCRIPTION)); //描述
                    sd.setLocation(getColumnString(instancesCursor,
                            Instances.EVENT_LOCATION)); //事件地点
                    sd.setRecurrenceRule(getColumnString(instancesCursor,
                            Instances.RRULE)); //事件规则
                    sd.setTimeZone(getColumnString(instancesCursor,
                            Instances.EVENT_TIMEZONE)); //时区
                    sd.setDuration(getColumnString(instancesCursor,
                            Instances.DURATION)); //持续

                    // Reminders and attendees use the event id, not the instance, so every
                    // occurrence of a recurring event carries the same lists.
                    sd.setRemindTime(getReminders(event_id)); //提醒
                    sd.setAttendees(getAttendees(event_id)); //参与人
                    systemEvents.add(sd);
                    Logger.info("Schedule_CalController", "取出系统日历：" + sd.toString());
                }
            } else {
                Logger.info("Schedule_CalController",
                        "CalendarEvent is zero or CalendarEvent is null");
            }
        } catch (Exception e) {
            Logger.verbose("Schedule_CalController", "获取系统日历数据出错", e);
        } finally {
            // Closed in finally so the cursor is released on both the normal and the exception
            // path.
            instancesCursor.close();
        }
        return systemEvents;
    }

    /**
     * 获取差异事件
     */

    public synchronized ArrayList<CalendarData> getEvents() {

        // The elapsed time is only logged; the result is returned unchanged.
        long startTime = System.currentTimeMillis();
        ArrayList<CalendarData> result = filterCalendarEvents();
        long endTime = System.currentTimeMillis();
        Logger.info("Schedule_CalController", "对比所需的时间: " + (endTime - startTime) + " 毫秒");
        Logger.info("Schedule_CalController", "对比后的数据： " + result);
        return result;
    }

    /**
     * 将不一致的数据更新入库
     */
    public synchronized void saveEvent(CalendarData event) {

        Logger.info("Schedule_CalController", "此条日历已经被发送，插入数据库: " + event);

        // The state must be "0", "1" or "2"; other numbers are ignored, and a null or non-numeric
        // state throws NumberFormatException.
        switch (Integer.parseInt(event.getState())) {
            case 1:
                store.deleteCalendarByCalendarId(event.getEventId());
                break;

            case 0:
                store.insertCalendarEvent(event);
                break;

            case 2:
                // A change is stored as delete then insert under the same id, so the insert is the
                // last write and the stored copy ends up as the new version.
                store.deleteCalendarByCalendarId(event.getEventId());
                store.insertCalendarEvent(event);
                break;
        }
    }
}
