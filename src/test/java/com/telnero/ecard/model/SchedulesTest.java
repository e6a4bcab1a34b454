package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import com.lorvitro.phone.bt.DeviceLinkTest;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.model.schedule.ScheduleManager;
import com.telnero.ecard.model.schedule.bean.AttendeeBean;
import com.telnero.ecard.model.schedule.bean.ScheduleBean;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;
import com.telnero.ecard.view.myself.util.SpUtils;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Schedules as BluetoothBGService hands a calendar event to ScheduleManager.asyncAddSchedule: kept in
 * ScheduleDao and sent to the server by the schedule sync; an event put in the phone's calendar takes that way too.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.server();
    }

    private static JSONArray held() {
        try {
            return Accounts.serverGet("/contact/schedule", null).getJSONObject("body").getJSONArray("list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String held(String path) {
        try {
            return Accounts.serverGet(path, null).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aCalendarEventIsKeptAndReachesTheServer() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        Context ctx = RuntimeEnvironment.getApplication();
        ScheduleManager manager = new ScheduleManager(ctx);
        keep(manager, "00:11:22:33:44:55_17", "Meet Alice");
        ScheduleBean stored = manager.getAllSchedules().get(0);
        assertEquals("Meet Alice", stored.getTitle());

        Accounts.until(phone, 20, () -> held().length() > 0);
        assertEquals(1, held().length());
        assertEquals("Meet Alice", held().getJSONObject(0).getString("title"));
        Accounts.until(phone, 20, () -> manager.getScheduleByUuid("00:11:22:33:44:55_17").getServerId() != null);
        ScheduleBean synced = manager.getScheduleByUuid("00:11:22:33:44:55_17");
        assertEquals(held().getJSONObject(0).getString("scheduleid"), synced.getServerId());
        assertEquals(0, manager.getAllSchedules().size()); // synced: no longer waiting to be sent
    }

    @Test
    public void aKeptCalendarEventDeletedOnThePhoneLeavesTheServer() throws Exception {
        AppDriver phone = Accounts.registerToMain(Accounts.newMobile());
        ScheduleManager manager = new ScheduleManager(RuntimeEnvironment.getApplication());
        keep(manager, "00:11:22:33:44:55_19", "Meet Carol");
        Accounts.until(phone, 20, () -> manager.getScheduleByUuid("00:11:22:33:44:55_19").getServerId() != null);
        assertEquals(1, held().length());
        // the schedule as read back from the local table, with its row id
        manager.asyncDeleteSchedule(manager.getScheduleByUuid("00:11:22:33:44:55_19"));
        Accounts.until(phone, 20, () -> held().length() == 0);
        assertEquals(0, held().length());
    }

    /** A calendar event that the device hands the app to keep (its flight id names the device and the event). */
    private static void keep(ScheduleManager manager, String flightId, String title) {
        ScheduleBean bean = new ScheduleBean();
        bean.setFlightId(flightId);
        bean.setTitle(title);
        bean.setStartTime(1900000000000L);
        bean.setEndTime(1900003600000L);
        bean.setScheduleFrom(2);
        manager.asyncAddSchedule(bean, false);
    }

    /** The phone's calendar as far as the app reads it: events and their instances in a time window; no reminders, no attendees. */
    public static class PhoneCalendar extends ContentProvider {
        static final List<ContentValues> events = new ArrayList<>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues v) {
            events.add(v);
            v.put(Instances.EVENT_ID, events.size());
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, events.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.TITLE,
                    Instances.CALENDAR_DISPLAY_NAME, Instances.ALL_DAY, Instances.DESCRIPTION, Instances.EVENT_LOCATION,
                    Instances.RRULE, Instances.EVENT_TIMEZONE, Instances.DURATION});
            if (!uri.getPath().startsWith("/instances/when/")) return c;
            long from = Long.parseLong(uri.getPathSegments().get(2)), to = Long.parseLong(uri.getPathSegments().get(3));
            for (ContentValues e : events) {
                if (e.getAsLong(Events.DTSTART) < to && e.getAsLong(Events.DTEND) > from) {
                    c.addRow(new Object[] {e.get(Instances.EVENT_ID), e.get(Events.DTSTART), e.get(Events.DTEND), e.get(Events.TITLE),
                            "Phone", 0, e.get(Events.DESCRIPTION), e.get(Events.EVENT_LOCATION), null, "UTC", null});
                }
            }
            return c;
        }

        public int update(Uri uri, ContentValues v, String selection, String[] args) {
            return 0;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void anEventPutInThePhonesCalendarReachesTheServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneCalendar.class, "com.android.calendar");
        // a new user scans the device's QR code (its serial) and links the device; as the binding screens do once the
        // device took the login, the app listens to the calendar and keeps the binding on the server; the device told
        // its firmware, one that keeps schedules on the server
        BluetoothBGService bg = (BluetoothBGService) DeviceLinkTest.link(RuntimeEnvironment.getApplication(), true)[1];
        SpUtils.setConnectDeviceSnId(ctx, "ORA0001");
        bg.startListen();
        bg.registerDevice();
        DeviceLinkTest.until(20, () -> held("/account/orange/bing").contains("ORA0001"));
        SpUtils.setOrangeVersion(ctx, "v1203");
        AppDriver phone = new AppDriver(); // plays the phone: starts the services the app starts
        ContentValues event = new ContentValues();
        event.put(Events.TITLE, "Dentist");
        event.put(Events.DTSTART, System.currentTimeMillis() + 86400000L);
        event.put(Events.DTEND, System.currentTimeMillis() + 90000000L);
        event.put(Events.EVENT_LOCATION, "Harbour Clinic");
        ctx.getContentResolver().insert(Events.CONTENT_URI, event);

        Accounts.until(phone, 20, () -> held().length() > 0);
        assertEquals(1, held().length());
        assertEquals("Dentist", held().getJSONObject(0).getString("title"));
    }

    @Test
    public void anEventHandedAgainKeepsItsAttendeeOnce() {
        Accounts.registerToMain(Accounts.newMobile());
        ScheduleManager manager = new ScheduleManager(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) { // the device hands the same event again, e.g. after an edit
            ScheduleBean bean = new ScheduleBean();
            bean.setFlightId("00:11:22:33:44:55_18");
            bean.setTitle("Meet Bob");
            bean.setStartTime(1900000000000L);
            bean.setEndTime(1900003600000L);
            bean.setScheduleFrom(2);
            AttendeeBean bob = new AttendeeBean();
            bob.setName("Bob Li");
            bob.setEmail("bob@example.com");
            bean.setContacts(new ArrayList<>(Arrays.asList(bob)));
            manager.asyncAddSchedule(bean, false);
        }
        assertEquals(1, manager.getAttendees("00:11:22:33:44:55_18").size());
    }
}
