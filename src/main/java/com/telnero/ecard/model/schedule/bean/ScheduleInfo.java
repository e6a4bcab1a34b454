package com.telnero.ecard.model.schedule.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of a schedule, kept as text "name,email;name,email" (the form the calendar gives):
 * the first entry is the inviter, the rest are the attendees.
 */
public class ScheduleInfo {

    public static class Attendee {
        public String name;
        public String email;
    }

    private Attendee inviter;
    private List<Attendee> attendees = new ArrayList<Attendee>();

    public static ScheduleInfo parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        ScheduleInfo info = new ScheduleInfo();
        for (String entry : text.split(";")) {
            if (TextUtils.isEmpty(entry)) {
                continue;
            }
            Attendee attendee = new Attendee();
            int comma = entry.lastIndexOf(',');
            attendee.name = comma < 0 ? entry : entry.substring(0, comma);
            attendee.email = comma < 0 ? "" : entry.substring(comma + 1);
            if (info.inviter == null) {
                info.inviter = attendee;
            } else {
                info.attendees.add(attendee);
            }
        }
        return info;
    }

    public Attendee getInviter() {
        return inviter;
    }

    public List<Attendee> getAttendees() {
        return attendees;
    }
}
