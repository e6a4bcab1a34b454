/*
 * Picks a camera preview or picture size for a screen: among sizes whose width/height ratio is
 * within 0.001 of the target, it takes the one whose height is closest to the smaller screen
 * dimension, capped at 720. If no size matches the ratio, the search repeats over every size by
 * height alone. Both methods apply the same rule and return null only when the list is null or
 * empty.
 */
package com.telnero.ecard.view.scan.catchphoto.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Display;

import com.telnero.ecard.framework.util.Logger;

import java.util.List;

public class CameraUtil {

    public static Camera.Size getOptimalPreviewSize(Activity currentActivity,
                                                    List<Camera.Size> sizes, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.001;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        Display display = currentActivity.getWindowManager().getDefaultDisplay();

        int targetHeight = Math.min(display.getHeight(), display.getWidth());

        if (targetHeight <= 0) {
            // Fall back to the screen height
            targetHeight = display.getHeight();
        }

        // On a 1080x1920 screen the smaller side is 1080, which the cap lowers to 720, so a
        // 1280x720 size scores a difference of 0.
        if (targetHeight > 720) {
            targetHeight = 720;
        }

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // With a 16/9 target, 1280x720 (ratio 1.7778) passes, while 1280x768 (ratio 1.6667) is
            // skipped.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The strict comparison keeps the first of several sizes with an equal height
            // difference.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            Logger.debug("CameraUtil", "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }


    /**
     * The target height comes from the screen, not from the sensor, so picture sizes near 720
     * pixels high win over larger ones.
     */
    public static Camera.Size getOptimalPictureSize(Activity currentActivity,
                                                    List<Camera.Size> sizes, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.001;

        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        Display display = currentActivity.getWindowManager().getDefaultDisplay();
        int targetHeight = Math.min(display.getHeight(), display.getWidth());

        if (targetHeight <= 0) {
            targetHeight = display.getHeight();
        }

        if (targetHeight > 720) {
            targetHeight = 720;
        }

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            Logger.debug("CameraUtil", "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
}
