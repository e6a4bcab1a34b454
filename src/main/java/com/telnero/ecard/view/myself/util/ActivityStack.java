/*
 * Keeps a shared list of open activities and finishes them all at once, newest first, marking each
 * result cancelled before emptying the list.
 */
package com.telnero.ecard.view.myself.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {
    public static List<Activity> activities = new ArrayList<Activity>();

    public static void finishAll() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED, null);
                activity.finish();
            }
        }
        activities.clear();
    }
}
