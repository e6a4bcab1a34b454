package com.telnero.ecard.framework.selectPicture;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the picker screens (AlbumActivity, ImageFileActivity, ShowAllPhotoActivity,
 * GalleryActivity): how many items may be picked, the pick mode, and the open picker activities.
 * The first activity in the list is the one the caller started, so it receives the result.
 */
public class ImageSelector {
    /** Open picker activities, in the order they opened. */
    public static final List<Activity> activities = new ArrayList<Activity>();
    /** Most items that may be picked; callers set it before opening the picker. */
    public static int maxCount = 9;
    public static boolean fullScreen = false;
    private static int mode = 0;
    private static boolean videoMode = false;

    public static int getMaxCount() {
        return maxCount;
    }

    public static void setMaxCount(int count) {
        maxCount = count;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int selectMode) {
        mode = selectMode;
    }

    public static void setVideoMode(boolean video) {
        videoMode = video;
    }

    /**
     * Closes every open picker activity without a result.
     */
    public static void finishAll() {
        List<Activity> open = new ArrayList<Activity>(activities);
        activities.clear();
        for (Activity activity : open) {
            activity.finish();
        }
    }
}
