package com.telnero.ecard.view.cards.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.telnero.ecard.framework.util.Logger;

/**
 * Opens the system page where the user lets this app draw over other apps (needed for the card
 * shown on an incoming call).
 */
public class OverlayPermissionHelper {

    public static void requestPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error("OverlayPermissionHelper", "no overlay settings page: " + e.getMessage());
        }
    }
}
