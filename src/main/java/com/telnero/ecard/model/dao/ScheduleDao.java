/*
 * Stores and reads schedules with their attendees, plus a separate flat list of calendar events,
 * through the database handle that openProvider returns. Schedule reads run a left join of
 * schedule with schedule_contact on flight_id = schedule_uuid, ordered by the schedule _id.
 * readSchedules then folds the joined rows back into one bean per schedule, each holding its
 * attendee list. Every save or update replaces a schedule's attendees wholesale: it deletes the
 * rows whose schedule_uuid equals the flight id and reinserts the bean's contacts, inside the same
 * transaction as the schedule write. deleteByFlightId only marks rows with state 3, and the
 * lookups differ in whether, and how, they filter on state.
 */
package com.telnero.ecard.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.lorvitro.phone.bt.client.CalendarData;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.ProviderHelper;
import com.telnero.ecard.model.provider.DatabaseWrapper;
import com.telnero.ecard.model.schedule.bean.AttendeeBean;
import com.telnero.ecard.model.schedule.bean.ScheduleBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Each method opens the provider itself, and the class keeps no fields apart from its log tag, so
 * calls carry no state from one to the next.
 */
public class ScheduleDao extends ProviderHelper {

    private static final String TAG = ScheduleDao.class.getSimpleName();

    public ScheduleDao(Context context, String providerName) {
        super(context, providerName);
    }

    /**
     * 包装添加和编辑日程的SQL
     */
    public String buildInsertSql(String tableName, String idColumn, ContentValues values, String conflictCond) {
        // Keys and values are appended in the same loop over one key set, so the n-th column name
        // always lines up with the n-th value.
        StringBuilder valSb = new StringBuilder();
        StringBuilder keysSb = new StringBuilder();
        Set<String> keys = values.keySet();
        for (String key : keys) {
            keysSb.append(key).append(", ");
            Object val = values.get(key);
            if (val instanceof String) {
                // The statement is run without bound arguments, so String values are quoted and
                // escaped here. Other values, numbers and null alike, go in through their string
                // form, so a null value is written as the literal null, which SQL reads as NULL.
                valSb.append(DatabaseUtils.sqlEscapeString((String) val));
            } else {
                valSb.append(val);
            }
            valSb.append(", ");
        }
        // Trims the trailing ", " left by the loop. values must hold at least one key, because on
        // an empty builder the delete range would start at -2 and throw.
        keysSb.delete(keysSb.length() - 2, keysSb.length());
        valSb.delete(valSb.length() - 2, valSb.length());

        // The single-row SELECT NULL, left-joined to the rows matching conflictCond, yields the
        // existing id when a row matches and NULL when none does. INSERT OR REPLACE then rewrites
        // the matching row under its old id, or inserts with a NULL id. Example: values
        // {title='A', state=1}, idColumn _id and conflictCond flight_id='x' give INSERT OR REPLACE
        // INTO schedule (_id, title, state) SELECT _id, 'A', 1 FROM ( SELECT NULL ) LEFT JOIN (
        // SELECT * FROM schedule WHERE flight_id='x');
        String sql = String.format(Locale.ENGLISH,
                "INSERT OR REPLACE INTO %s (%s, %s) SELECT %s, %s FROM ( SELECT NULL ) LEFT JOIN ( SELECT * FROM %s WHERE %s);",
                tableName, idColumn, keysSb.toString(), idColumn, valSb.toString(), tableName, conflictCond);

        return sql;
    }

    /**
     * 将日程数据转换成ContentValues
     *
     * @param schedule 待转换的日程数据
     * @return 如果待转换的日程数据为空, 则返回null, 否则返回ContentValues对象
     */
    private ContentValues toContentValues(ScheduleBean schedule) {
        // The _id column is not put here, so updates through these values never change a row's id,
        // and buildInsertSql supplies it separately. The is_start and is_allday flags are stored
        // as 1 or 0, which readSchedules reads back by comparing with 1.
        ContentValues values = null;
        if (schedule != null) {
            values = new ContentValues();
            values.put("server_id", schedule.getServerId());
            values.put("content", schedule.getContent());
            values.put("title", schedule.getTitle());
            values.put("start_time", schedule.getStartTime());
            values.put("end_time", schedule.getEndTime());
            values.put("remind_time", schedule.getRemindTime());
            values.put("repeat_time", schedule.getRepeatTime());
            values.put("status", schedule.getStatus());
            values.put("address", schedule.getAddress());
            values.put("longitude", schedule.getLongitude());
            values.put("latitude", schedule.getLatitude());
            values.put("modify_time", schedule.getModifyTime());
            values.put("create_time", schedule.getCreateTime());
            values.put("is_start", schedule.isStart() ? 1 : 0);
            values.put("is_allday", schedule.isAllDay() ? 1 : 0);
            values.put("schedule_from", schedule.getScheduleFrom());
            values.put("flight_id", schedule.getFlightId());
            values.put("schedule_info", schedule.getScheduleInfoText());
            values.put("state", schedule.getState());
        }
        return values;
    }

    /**
     * Leaves out the attendee's own id; every caller stores the value that insert returns back on
     * the bean. Returns null for a null attendee.
     */
    private ContentValues toContactValues(AttendeeBean c) {
        ContentValues values = null;
        if (c != null) {
            values = new ContentValues();
            values.put("schedule_uuid", c.getScheduleUuid());
            values.put("vcard_id", c.getVcardId());
            values.put("operation", c.getOperation());
            values.put("status", c.getStatus());
            values.put("modify_time", c.getModifyTime());
            values.put("name", c.getName());
            values.put("email", c.getEmail());
        }
        return values;
    }

    /**
     * Looks the column up by name, so the calendar table's column order does not matter, but every
     * name passed must exist in the cursor.
     */
    private String getStringColumn(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * 读取日程与联系人的连接查询结果, 相邻的同一日程编号的行合并为一个日程
     */
    private List<ScheduleBean> readSchedules(Cursor cursor) {
        // Returns null when the cursor is null, and an empty list when the cursor has no rows.
        List<ScheduleBean> scheduleList = null;
        if (cursor != null) {
            scheduleList = new ArrayList<>();

            ScheduleBean schedule = null;
            // Rows of one schedule merge only while they are adjacent, which the callers' ORDER BY
            // s._id ensures. Example: rows (_id 5, contact A), (5, contact B) and (7, NULL
            // contact) give two beans: schedule 5 with attendees A and B, and schedule 7 with
            // none.
            while (cursor.moveToNext()) {
                // Values are read by position from a select * over schedule and then
                // schedule_contact, so the indexes follow the tables' column order, not the order
                // of the setters below.
                long id = cursor.getLong(0);
                if (schedule == null || schedule.getId() != id) {
                    schedule = new ScheduleBean();
                    scheduleList.add(schedule);

                    schedule.setId(id);
                    schedule.setServerId(cursor.getString(1));
                    schedule.setTitle(cursor.getString(3));
                    schedule.setContent(cursor.getString(2));
                    schedule.setAddress(cursor.getString(9));
                    schedule.setLongitude(cursor.getString(10));
                    schedule.setLatitude(cursor.getString(11));
                    schedule.setModifyTime(cursor.getLong(12));
                    schedule.setCreateTime(cursor.getLong(13));
                    schedule.setStartTime(cursor.getLong(4));
                    schedule.setEndTime(cursor.getLong(5));
                    schedule.setRemindTime(cursor.getString(6));
                    schedule.setRepeatTime(cursor.getInt(7));
                    schedule.setAllDay(cursor.getInt(15) == 1);
                    schedule.setStart(cursor.getInt(14) == 1);
                    schedule.setStatus(cursor.getInt(8));
                    schedule.setFlightId(cursor.getString(17));
                    schedule.setScheduleFrom(cursor.getInt(16));
                    schedule.setScheduleInfo(cursor.getString(18));
                    schedule.setState(cursor.getInt(19));
                    schedule.setContacts(new ArrayList<AttendeeBean>());
                }

                // With the left join, a schedule that has no contacts comes back as one row whose
                // contact columns are NULL. The schedule's 21 columns (up to client_id, 20) come
                // first; checking column 21 keeps such a row from adding an empty attendee.
                if (!cursor.isNull(21)) {
                    AttendeeBean a = new AttendeeBean();
                    schedule.getContacts().add(a);

                    // Attendee positions are the contact table's own column positions shifted by
                    // 21: _id at 0 becomes 21 and email at 7 becomes 28, the same layout
                    // getContactsByFlightId reads unshifted.
                    a.setId(cursor.getLong(21));
                    a.setScheduleUuid(cursor.getString(22));
                    a.setVcardId(cursor.getString(23));
                    a.setOperation(cursor.getString(24));
                    a.setStatus(cursor.getInt(25));
                    a.setModifyTime(cursor.getLong(26));
                    a.setName(cursor.getString(27));
                    a.setEmail(cursor.getString(28));
                }
            }
        }
        return scheduleList;
    }


    /**
     * Column names are spliced into the SQL text while values are bound as arguments, so column
     * must be a fixed schedule column name. Every caller in this class passes a literal.
     */
    private List<ScheduleBean> queryByColumn(final String column, final String value) {

        return queryWithConditions(new ArrayList<Condition>() {
            {
                add(new Condition(column, value));
            }
        });
    }

    /**
     * Matches rows where both columns equal their values, the two tests joined with and.
     */
    private List<ScheduleBean> queryByTwoColumns(final String column1, final String value1, final String column2, final String value2) {


        return queryWithConditions(new ArrayList<Condition>() {
            {
                add(new Condition(column1, value1));
                add(new Condition(column2, value2));
            }
        });
    }

    /**
     * Returns null if the query throws, because the exception is swallowed before scheduleList is
     * set; through firstOrNull, callers then see the same null as for no match.
     */
    private List<ScheduleBean> queryWithConditions(List<Condition> conditions
    ) {
        List<ScheduleBean> scheduleList = null;
        Cursor cursor = null;

        DatabaseWrapper db = this.openProvider();
        String cond = "";
        String[] params = null;
        // Each condition becomes s.column=? with its value at the same index in params, joined by
        // and. Example: (flight_id, 'x') and (schedule_from, '2') give where s.flight_id=? and
        // s.schedule_from=? with params ['x', '2']. Both callers pass at least one condition.
        if (conditions != null && conditions.size() != 0) {
            params = new String[conditions.size()];
            cond = " where ";

            for (int i = 0; i < conditions.size(); i++) {
                if (i > 0) {
                    cond += " and ";
                }

                Condition condition = conditions.get(i);

                cond += " s." + condition.column + "=? ";
                params[i] = condition.value;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" select * from schedule s ");
        sb.append(" left join schedule_contact c ");
        sb.append(" on s.flight_id=c.schedule_uuid");
        // Rows with state -1 or lower are left out of every lookup built here. deleteByFlightId
        // sets state 3, so rows it marks still pass this filter.
        sb.append(cond).append("AND s.state > -1");
        sb.append(" order by s._id");

        try {
            cursor = db.rawQuery(sb.toString(), params);
            scheduleList = readSchedules(cursor);
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return scheduleList;
    }

    /**
     * Returns null for a null or empty list, so callers cannot tell a failed query from a missing
     * row.
     */
    private ScheduleBean firstOrNull(List<ScheduleBean> scheduleList) {
        return (scheduleList == null || scheduleList.size() == 0) ? null : scheduleList.get(0);
    }

    /**
     * 删除指定的日程
     *
     * @param id 要删的日程的内部编号
     */
    public void deleteById(long id) {
        // The flight id must be read before the schedule row is removed, because attendees are
        // keyed by schedule_uuid rather than by _id. Both deletes share one transaction.
        DatabaseWrapper db = this.openProvider();

        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM schedule WHERE _id =?", new String[]{
                    String.valueOf(id)
            });
            // An id with no row leaves both tables untouched but still commits the empty
            // transaction.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                db.delete("schedule_contact", "schedule_uuid=?", new String[]{
                        cursor.getString(cursor.getColumnIndex("flight_id"))
                });
                db.delete("schedule", "_id=?", new String[]{
                        String.valueOf(id)
                });
            }
            // Reached only when no step threw. Otherwise endTransaction rolls back and the error
            // is only logged, so callers see no failure.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(TAG, "deleteSchedule Error: " + ex.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
    }

    /**
     * There is no catch here: a failed insert skips setTransactionSuccessful, endTransaction rolls
     * it back, and the exception goes on to the caller. Column names, diaplayname included, must
     * match the ones getLocalCalendarEvents reads back.
     */
    public void insertCalendarEvent(CalendarData cd) {
        DatabaseWrapper db = this.openProvider();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("allDay", cd.getAllDay());
            values.put("attendees", cd.getAttendees());
            values.put("description", cd.getDescription());
            values.put("duration", cd.getDuration());
            values.put("endTime", cd.getEndTime());
            values.put("calendarId", cd.getEventId());
            values.put("startTime", cd.getStartTime());
            values.put("location", cd.getLocation());
            values.put("remindTime", cd.getRemindTime());
            values.put("recurrenceRule", cd.getRecurrenceRule());
            values.put("eventTimezone", cd.getTimeZone());
            values.put("title", cd.getTitle());
            values.put("diaplayname", cd.getDisplayName());
            db.insert("calendar", null, values);
            values.clear();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every calendar row outside any transaction; deleteTransientSchedules calls it as its
     * last step.
     */
    public void clearCalendar() {
        DatabaseWrapper db = this.openProvider();
        db.execSQL("delete from calendar");
    }

    /**
     * calendarId holds the event id stored by insertCalendarEvent, so this removes the rows saved
     * for that event.
     */
    public void deleteCalendarByCalendarId(String calendarId) {
        DatabaseWrapper db = this.openProvider();
        String where = "calendarId = ?";
        String[] whereArgs = new String[]{calendarId};
        db.delete("calendar", where, whereArgs);
    }

    /**
     * Returns an empty list, not null, when the table is empty or the query gives no cursor. Each
     * row is logged as it is read.
     */
    public ArrayList<CalendarData> getLocalCalendarEvents() {
        Logger.info("CalDBManager", "---------------取出本地保存的日历数据---------------");
        DatabaseWrapper db = this.openProvider();
        ArrayList<CalendarData> calendarList = new ArrayList<>();
        Cursor cursor = db.query("calendar", null, null, null, null, null, null);
        try {
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                CalendarData cd = new CalendarData();
                cd.setRemindTime(getStringColumn(cursor, "remindTime"));
                cd.setAllDay(getStringColumn(cursor, "allDay"));
                cd.setAttendees(getStringColumn(cursor, "attendees"));
                cd.setEndTime(getStringColumn(cursor, "endTime"));
                cd.setEventId(getStringColumn(cursor, "calendarId"));
                cd.setLocation(getStringColumn(cursor, "location"));
                cd.setDescription(getStringColumn(cursor, "description"));
                cd.setRecurrenceRule(getStringColumn(cursor, "recurrenceRule"));
                cd.setStartTime(getStringColumn(cursor, "startTime"));
                cd.setTitle(getStringColumn(cursor, "title"));
                cd.setTimeZone(getStringColumn(cursor, "eventTimezone"));
                cd.setDuration(getStringColumn(cursor, "duration"));
                cd.setDisplayName(getStringColumn(cursor, "diaplayname"));
                calendarList.add(cd);
                Logger.info("CalDBManager", "查询本地保存的日历: " + cd.toString());
            }
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendarList;
    }

    /**
     * Unlike findById, this lookup applies no state filter, so it returns the schedule whatever
     * its state.
     */
    public ScheduleBean getById(long id) {
        return firstOrNull(queryListById(id));
    }

    /**
     * The long id is written into the SQL text directly rather than bound. A query failure gives
     * an empty list rather than null.
     */
    private List<ScheduleBean> queryListById(long id) {
        DatabaseWrapper db = this.openProvider();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM schedule s ");
        sb.append(" LEFT JOIN schedule_contact c ");
        sb.append(" on s.flight_id=c.schedule_uuid");
        sb.append(" WHERE s._id=" + id);
        sb.append(" ORDER BY s._id");
        List<ScheduleBean> scheduleList = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sb.toString(), null);
            scheduleList = readSchedules(cursor);
        } catch (Exception e) {
            scheduleList = Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return scheduleList;
    }

    /**
     * @param serverId 日程id
     * @return 如果指定id的行程存在则返回相应的ScheduleBean对象, 否则返回null
     */
    public ScheduleBean getByServerId(String serverId) {
        // Goes through queryWithConditions, so rows with state -1 or lower are not found, and a
        // query failure returns null.
        return firstOrNull(queryByColumn("server_id", serverId));
    }

    /**
     * 根据客户端行程UUID来获取相应的行程数据
     *
     * @param scheduleFlightId 行程UUID
     * @return 如果フライトID存在某些行程数据, 则返回这些数据集合, 否则返回长度为0的集合
     */
    private List<ScheduleBean> queryByFlightId(String scheduleFlightId) {
        // Applies no state filter, unlike queryByFlightIdAndFrom, so rows marked by
        // deleteByFlightId are still returned.
        DatabaseWrapper db = this.openProvider();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM schedule s ");
        sb.append(" LEFT JOIN schedule_contact c ");
        sb.append(" on s.flight_id=c.schedule_uuid");
        sb.append(" WHERE s.flight_id=?");
        sb.append(" ORDER BY s._id");
        List<ScheduleBean> scheduleList = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sb.toString(), new String[]{scheduleFlightId});
            scheduleList = readSchedules(cursor);
        } catch (Exception e) {
            scheduleList = Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return scheduleList;
    }

    /**
     * When several schedules share this flight id, returns the one with the lowest _id, since rows
     * come ordered by s._id.
     */
    public ScheduleBean getByFlightId(String scheduleFlightId) {
        return firstOrNull(queryByFlightId(scheduleFlightId));
    }

    /**
     * from is turned into text so it can travel as a bound argument next to the flight id.
     */
    public List<ScheduleBean> queryByFlightIdAndFrom(String flightId,
                                                     int from) {
        return queryByTwoColumns("flight_id", flightId, "schedule_from",
                String.valueOf(from));
    }

    public ScheduleBean getByFlightIdAndFrom(String flightId, int from) {
        // First match in _id order, or null when none matches or the query fails.
        return firstOrNull(queryByFlightIdAndFrom(flightId, from));
    }

    /**
     * 删除来源为2或3的日程和所有日程联系人, 并清空日历数据
     */
    public void deleteTransientSchedules() {
        // Only schedules from sources 2 and 3 with state above -1 are removed, while the attendee
        // and calendar tables are emptied outright. The three steps share no transaction, so a
        // failure part way leaves the earlier deletes in place.
        DatabaseWrapper db = this.openProvider();

        int i = db.delete("schedule",
                "(schedule_from=2 OR schedule_from=3) AND state > -1", null);
        int j = db.delete("schedule_contact", null, null);

        Logger.debug(this.TAG, "deleteScheduleCount->" + i
                + "   deleteScheduleContactCount->" + j);

        clearCalendar();
    }

    public ScheduleBean findById(long scheduleId) {
        // Same _id lookup as getById, but through queryWithConditions, so it skips rows whose
        // state is -1 or lower and returns null if the query throws.
        return firstOrNull(queryByColumn("_id", String.valueOf(scheduleId)));
    }

    /**
     * 根据客户端行程UUID来删除相应的行程
     *
     * @param scheduleUUID 行程UUID
     */
    public int deleteByFlightId(String scheduleUUID, int deleteFrom) {
        // Sets state 3 on matching rows instead of deleting them and leaves their attendees in
        // place. Returns the number of rows changed, which is 0 when none match.
        DatabaseWrapper db = this.openProvider();
        ContentValues sdValues = new ContentValues();
        sdValues.put("state", 3);
        int i = db.update("schedule", sdValues,
                "flight_id=? and schedule_from=? ", new String[]{scheduleUUID,
                        String.valueOf(deleteFrom)});
        if (i <= 0) {
            Logger.debug("SCHEDULE_LIFE_CYCLE.deleteScheduleByFlightId()",
                    "DELETE_ERROR-> Not Find in db:" + scheduleUUID);
        }
        return i;
    }

    /**
     * 根据客户端行程UUID来更新相应的行程
     *
     * @return 大于0为更新的行程数, 0为新增行程, -1为更新错误
     */
    public int updateByFlightId(ScheduleBean schedule) {
        // result stays 0 when a new row is inserted, becomes the update count otherwise, and is -1
        // when anything throws and the transaction is rolled back.
        int result = 0;
        Cursor cursor = null;
        DatabaseWrapper db = this.openProvider();
        db.beginTransaction();
        try {
            Logger.debug(TAG, "updateScheduleByUUID start: "
                    + schedule.getFlightId());
            cursor = db.rawQuery(
                    "SELECT * FROM schedule WHERE flight_id=?",
                    new String[]{schedule.getFlightId()});
            Logger.debug(TAG, "updateScheduleByUUID end: "
                    + schedule.getFlightId());
            ContentValues values = toContentValues(schedule);

            // Zero rows with this flight id means insert. Any existing row, or a null cursor,
            // leads to the update branch.
            if (cursor != null && cursor.getCount() == 0) {
                Logger.debug(TAG, "updateScheduleByUUID ADD NEW SCHEDULE");
                db.insert("schedule", null, values);
                // 先删除所有联系人记录
                db.delete("schedule_contact", "schedule_uuid=?",
                        new String[]{schedule.getFlightId()});

                // Each attendee is tied to the schedule through its flight id, and its id is set
                // from the row id that the insert returns.
                if (schedule.getContacts() != null) {
                    for (AttendeeBean c : schedule.getContacts()) {
                        c.setScheduleUuid(values.getAsString("flight_id"));
                        c.setId(db.insert("schedule_contact", null, toContactValues(c)));
                    }
                }
            } else {
                // Every row sharing this flight id is overwritten with the same values, so result
                // can exceed 1.
                result = db.update("schedule", values, "flight_id=?",
                        new String[]{schedule.getFlightId()});

                // 先删除所有联系人记录
                int j = db.delete("schedule_contact", "schedule_uuid=?",
                        new String[]{schedule.getFlightId()});
                Logger.debug(TAG, "updateScheduleByUUID " + "UPDATE_COUNT: "
                        + result + " DELETE_COUNT: " + j);
                // 再重新添加所有联系人记录
                if (schedule.getContacts() != null) {

                    for (AttendeeBean c : schedule.getContacts()) {
                        c.setScheduleUuid(values.getAsString("flight_id"));
                        c.setId(db.insert("schedule_contact", null, toContactValues(c)));
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug(TAG, "updateScheduleByUUID() Error: "
                    + ex.getLocalizedMessage());
            result = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
        return result;
    }

    /**
     * The schedule row is found by _id, but attendees are replaced by the bean's flight id. That
     * flight id must be the one stored for the row, or the old attendees stay behind. Returns the
     * update count, or -1 after a rollback.
     */
    public int updateById(ScheduleBean schedule) {
        int result = 0;
        DatabaseWrapper db = this.openProvider();
        db.beginTransaction();
        try {
            ContentValues values = toContentValues(schedule);
            result = db.update("schedule", values, "_id=?", new String[]{
                    String.valueOf(schedule.getId())
            });

            // 先删除所有联系人记录
            db.delete("schedule_contact", "schedule_uuid=?", new String[]{
                    schedule.getFlightId()
            });
            // 再重新添加所有联系人记录
            if (schedule.getContacts() != null) {
                for (AttendeeBean c : schedule.getContacts()) {
                    c.setScheduleUuid(schedule.getFlightId());
                    c.setId(db.insert("schedule_contact", null, toContactValues(c)));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(TAG, "updateScheduleByScheduleId() Error: "
                    + ex.getLocalizedMessage());
            result = -1;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * @param schedule 要记录的行程信息
     * @return 返回传入的日程对象
     */
    public ScheduleBean saveSchedule(ScheduleBean schedule) {

        // Upserts by flight id through buildInsertSql, reads back the _id to set on the bean, and
        // replaces its attendees, all in one transaction. Failures are logged and rolled back, and
        // the same bean is returned either way.
        Cursor cursor = null;
        DatabaseWrapper db = this.openProvider();
        db.beginTransaction();
        try {
            ContentValues scheduleValues = toContentValues(schedule);

            // The flight id is escaped into the condition because buildInsertSql inlines it into a
            // statement with no bound arguments.
            String conflictCond = "flight_id="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(scheduleValues.getAsString("flight_id")));
            String sql = buildInsertSql("schedule", "_id", scheduleValues,
                    conflictCond);

            Logger.debug(TAG + ".addSchedule()", sql);

            db.execSQL(sql);

            cursor = db.rawQuery(
                    "SELECT _id FROM schedule WHERE flight_id=?",
                    new String[]{scheduleValues.getAsString("flight_id")});
            // If the read-back finds no row, getLong throws on the empty cursor and the catch
            // rolls everything back. An id of 0 or less is handled the same way through the thrown
            // exception.
            cursor.moveToFirst();

            long id = cursor.getLong(0);
            if (id <= 0) {
                throw new Exception("insert fail");
            }

            schedule.setId(id);

            // Attendees are replaced only after the schedule row's id has been confirmed.
            db.delete("schedule_contact", "schedule_uuid=?",
                    new String[]{schedule.getFlightId()});
            if (schedule.getContacts() != null) {
                for (AttendeeBean c : schedule.getContacts()) {
                    c.setScheduleUuid(schedule.getFlightId());
                    c.setId(db.insert("schedule_contact", null, toContactValues(c)));
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(TAG, "addSchedule() Error"
                    + ex.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }

        return schedule;
    }

    /**
     * 列出所有state大于0的行程
     *
     * @return 日程集合
     */
    public List<ScheduleBean> getActiveSchedules() {

        // Filters on state > 0, stricter than the state > -1 of the condition lookups, so rows at
        // state 0 are left out. Returns null if the query throws.
        DatabaseWrapper db = this.openProvider();
        List<ScheduleBean> scheduleList = null;
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder();
        sb.append(" select * from schedule s ");
        sb.append(" left join schedule_contact c ");
        sb.append(" on s.flight_id=c.schedule_uuid");
        sb.append(" WHERE s.state>0");
        sb.append(" order by s._id");

        try {
            cursor = db.rawQuery(sb.toString(), null);

            scheduleList = readSchedules(cursor);
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return scheduleList;
    }

    /**
     * Returns null for a null or empty flight id, otherwise a list that may be empty. If reading
     * throws part way, the rows read so far are returned.
     */
    public List<AttendeeBean> getContactsByFlightId(String flightId) {
        List<AttendeeBean> cList = null;
        if (!TextUtils.isEmpty(flightId)) {
            cList = new ArrayList<>();
            DatabaseWrapper db = this.openProvider();
            String[] args = new String[]{flightId};
            StringBuilder sb = new StringBuilder();
            sb.append("select * from schedule_contact ");
            sb.append(" where schedule_uuid=? ");
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sb.toString(), args);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        AttendeeBean a = new AttendeeBean();
                        // Indexes follow the schedule_contact column order, the same order
                        // readSchedules reads at offsets 21 to 28.
                        a.setId(cursor.getLong(0));
                        a.setScheduleUuid(cursor.getString(1));
                        a.setVcardId(cursor.getString(2));
                        a.setOperation(cursor.getString(3));
                        a.setStatus(cursor.getInt(4));
                        a.setModifyTime(cursor.getLong(5));
                        a.setName(cursor.getString(6));
                        a.setEmail(cursor.getString(7));
                        cList.add(a);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return cList;
    }

    /**
     * Pairs a schedule column name with the text value bound for it in queryWithConditions. The
     * column gets the s. prefix there, so it must name a schedule column.
     */
    private static class Condition {
        public String column;
        public String value;

        /**
         * Leaves both fields null; queryWithConditions always uses the two-argument form.
         */
        public Condition() {

        }

        public Condition(String column, String value) {
            this.column = column;
            this.value = value;
        }

    }
}
