/*
 * Formats epoch milliseconds as year/month/day hours:minutes text in the default time zone and
 * locale.
 */
package com.telnero.ecard.view.editor.render;

import java.text.SimpleDateFormat;

public class DateFormatter {
    public static String formatTime(long timestamp) {
        final String DATE_FORMATTER = "yyyy/MM/dd HH:mm";
        SimpleDateFormat t = new SimpleDateFormat(DATE_FORMATTER);
        return t.format(timestamp);
    }

}
