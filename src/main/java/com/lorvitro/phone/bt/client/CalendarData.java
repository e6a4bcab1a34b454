/*
 * Holds one calendar event occurrence as text fields and is shared by CalendarController and
 * CalendarDbManager. Every setter stores "" in place of null, so cursor values can be compared and
 * written without null checks. equals decides whether a system record and a stored record with the
 * same id count as changed. The state field is set only during comparison and is never written to
 * the database.
 */
package com.lorvitro.phone.bt.client;

public class CalendarData {
    //日历事件ID
    private String eventId;
    //开始时间
    private String startTime;
    //结束时间
    private String endTime;
    //日历显示名称
    private String displayName;
    //是否是新建或修改或删除的日历
    private String state;

    //提醒时间列表，单位秒
    private String remindTime;
    //标题
    private String title;
    //描述
    private String description;
    //是否全天，0:不是全天，1：全天
    private String allDay;
    //参与者
    private String attendees;
    //地点
    private String location;
    //重复规则
    private String recurrenceRule;

    /**
     * Time zone name from the event's EVENT_TIMEZONE column, stored in the eventTimezone column.
     */
    private String timeZone;
    //持续时间
    private String duration;

    public String getEventId() { return eventId; }

    /**
     * Replacing null with "" here is what equals and the id matching in mergeEvents rely on; a
     * getter whose setter never ran still returns null.
     */
    public void setEventId(String eventId) { this.eventId = (eventId != null ? eventId : ""); }

    public String getState() { return state; }

    /**
     * Holds "0", "1" or "2" as assigned by CalendarController, and applyChange parses it as an
     * int.
     */
    public void setState(String state) { this.state = (state != null ? state : ""); }

    public String getStartTime() { return startTime; }

    /**
     * Start and end hold the provider's epoch-millisecond values as decimal text.
     */
    public void setStartTime(String startTime) { this.startTime = (startTime != null ? startTime : ""); }

    public String getEndTime() { return endTime; }

    public void setEndTime(String endTime) { this.endTime = (endTime != null ? endTime : ""); }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = (displayName != null ? displayName : ""); }

    /**
     * Compares only title, all-day flag, description, location, attendees, reminders and time
     * zone. Start, end, duration, recurrence rule, display name and state are left out. Each
     * compared getter must be non-null, which holds once its setter has run, as it does in
     * readSystemEvents and queryAll.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CalendarData)) {
            return false;
        }
        CalendarData that = (CalendarData) o;
        if (!getTitle().equals(that.getTitle()))
            return false;
        if (!getAllDay().equals(that.getAllDay()))
            return false;
        if (!getDescription().equals(that.getDescription()))
            return false;
        if (!getLocation().equals(that.getLocation()))
            return false;
        if (!getAttendees().equals(that.getAttendees()))
            return false;

        if (!getRemindTime().equals(that.getRemindTime()))
            return false;

        if (!getTimeZone().equals(that.getTimeZone()))
            return false;

        return true;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = (title != null ? title : ""); }

    public String getAllDay() { return allDay; }

    public void setAllDay(String allDay) { this.allDay = (allDay != null ? allDay : ""); }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = (description != null ? description : ""); }

    public String getLocation() { return location; }

    public void setLocation(String location) { this.location = (location != null ? location : ""); }

    public String getRecurrenceRule() { return recurrenceRule; }

    public void setRecurrenceRule(String recurrenceRule) { this.recurrenceRule = (recurrenceRule != null ? recurrenceRule : ""); }

    public String getRemindTime() { return remindTime; }

    public void setRemindTime(String remindTime) { this.remindTime = (remindTime != null ? remindTime : ""); }

    public String getAttendees() { return attendees; }

    public void setAttendees(String attendees) { this.attendees = (attendees != null ? attendees : ""); }

    public String getTimeZone() { return timeZone; }

    public void setTimeZone(String timeZone) { this.timeZone = (timeZone != null ? timeZone : ""); }

    public String getDuration() { return duration; }

    public void setDuration(String duration) { this.duration = (duration != null ? duration : ""); }


    /**
     * Prints every field, state included, for the debug log.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CalendarData{");
        sb.append("eventID='").append(eventId).append('\'');
        sb.append(", state='").append(state).append('\'');
        sb.append(", startTime='").append(startTime).append('\'');
        sb.append(", endTime='").append(endTime).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", allDay='").append(allDay).append('\'');
        sb.append(", location='").append(location).append('\'');
        sb.append(", timeZone='").append(timeZone).append('\'');
        sb.append(", remindTime='").append(remindTime).append('\'');
        sb.append(", attendees='").append(attendees).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", duration='").append(this.duration).append('\'');
        sb.append(", recurrenceRule='").append(recurrenceRule).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
