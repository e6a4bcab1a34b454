package com.telnero.ecard.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telnero.ecard.model.schedule.ScheduleManager;
import com.telnero.ecard.model.schedule.bean.ScheduleBean;
import com.telnero.ecard.start.AppDriver;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Schedules as BluetoothBGService hands a calendar event to ScheduleManager.asyncAddSchedule: kept in
 * ScheduleDao and sent to the server by the schedule sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    @BeforeClass
    public static void server() throws Exception {
        ModelSession.startServer();
    }

    private static JSONArray held() {
        try {
            return ModelSession.serverGet("/contact/schedule", null).getJSONObject("body").getJSONArray("list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aCalendarEventIsKeptAndReachesTheServer() throws Exception {
        AppDriver phone = ModelSession.registerToMain(ModelSession.newMobile());
        Context ctx = RuntimeEnvironment.getApplication();
        ScheduleManager manager = new ScheduleManager(ctx);
        ScheduleBean bean = new ScheduleBean();
        bean.setFlightId("00:11:22:33:44:55_17");
        bean.setTitle("Meet Alice");
        bean.setStartTime(1900000000000L);
        bean.setEndTime(1900003600000L);
        bean.setScheduleFrom(2);
        manager.asyncAddSchedule(bean, false);
        ScheduleBean stored = manager.getAllSchedules().get(0);
        assertEquals("Meet Alice", stored.getTitle());

        ModelSession.until(phone, 10, () -> held().length() > 0);
        assertEquals(1, held().length());
        assertEquals("Meet Alice", held().getJSONObject(0).getString("title"));
        ModelSession.until(phone, 5, () -> manager.getScheduleByUuid("00:11:22:33:44:55_17").getServerId() != null);
        ScheduleBean synced = manager.getScheduleByUuid("00:11:22:33:44:55_17");
        assertEquals(held().getJSONObject(0).getString("scheduleid"), synced.getServerId());
        assertEquals(0, manager.getAllSchedules().size()); // synced: no longer waiting to be sent
    }
}
