package com.telnero.ecard.model.schedule.bean;

import android.text.TextUtils;

import com.lorvitro.phone.bt.client.CalendarData;

import java.util.List;

/**
 * One row of the schedule table. Times are epoch milliseconds; state 0 synced, 1 added,
 * 2 changed, 3 deleted (as ScheduleManager and the sync tasks use it).
 */
public class ScheduleBean {
    private long id;
    private String serverId;
    private String flightId;
    private String title;
    private String content;
    private long startTime;
    private long endTime;
    private String remindTime;
    private int repeatTime;
    private boolean allDay;
    private boolean start;
    private String address;
    private String latitude;
    private String longitude;
    private int scheduleFrom;
    private String scheduleInfo;
    private List<AttendeeBean> contacts;
    private int state;
    private int status;
    private long createTime;
    private long modifyTime;

    /**
     * A schedule from the Bluetooth device's calendar (scheduleFrom 2), keyed by device and event.
     */
    public static ScheduleBean fromCalendarData(CalendarData data, String deviceAddress) {
        ScheduleBean bean = new ScheduleBean();
        bean.setFlightId(deviceAddress + "_" + data.getEventId());
        bean.setTitle(data.getTitle());
        bean.setContent(data.getDescription());
        bean.setAddress(data.getLocation());
        bean.setStartTime(parseLong(data.getStartTime()));
        bean.setEndTime(parseLong(data.getEndTime()));
        bean.setRemindTime(data.getRemindTime());
        bean.setAllDay("1".equals(data.getAllDay()));
        bean.setScheduleInfo(data.getAttendees());
        bean.setScheduleFrom(2);
        long now = System.currentTimeMillis();
        bean.setCreateTime(now);
        bean.setModifyTime(now);
        return bean;
    }

    private static long parseLong(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getFlightId() {
        return flightId;
    }

    public void setFlightId(String flightId) {
        this.flightId = flightId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(String remindTime) {
        this.remindTime = remindTime;
    }

    public int getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(int repeatTime) {
        this.repeatTime = repeatTime;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getScheduleFrom() {
        return scheduleFrom;
    }

    public void setScheduleFrom(int scheduleFrom) {
        this.scheduleFrom = scheduleFrom;
    }

    /**
     * The people of the schedule parsed from the stored text, or null when there are none.
     */
    public ScheduleInfo getScheduleInfo() {
        return ScheduleInfo.parse(scheduleInfo);
    }

    public String getScheduleInfoText() {
        return scheduleInfo;
    }

    public void setScheduleInfo(String scheduleInfo) {
        this.scheduleInfo = scheduleInfo;
    }

    public List<AttendeeBean> getContacts() {
        return contacts;
    }

    public void setContacts(List<AttendeeBean> contacts) {
        this.contacts = contacts;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public String toString() {
        return "ScheduleBean[id=" + id + ", serverId=" + serverId + ", flightId=" + flightId
                + ", state=" + state + ", title=" + title + "]";
    }
}
