/*
 * Static helpers that check runtime permissions and, when one is missing, start the system request
 * dialog. Each request method returns true when the permission is already held, or when the SDK is
 * below Marshmallow. Otherwise it returns false, and the outcome arrives later in the activity's
 * onRequestPermissionsResult under the request code used. The code is 101 for location, 103 for
 * contacts and 104 for audio, while the storage and phone-state methods take the code from the
 * caller. verifyPermissions is meant to check the grant results that come back.
 */
package com.telnero.ecard.framework.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.List;

public class PermissionUtils {
    /**
     * A false return only means the dialog was started; the caller must wait for the result under
     * code 104.
     */
    public static boolean requestRecordAudioPermission(Activity activity) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                hasPermission = false;

                activity.requestPermissions(
                        new String[] {Manifest.permission.RECORD_AUDIO},
                        104);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            }
        }

        return hasPermission;
    }

    /**
     * Same flow as the audio request, but the request code comes from request_flag, so callers can
     * tell several storage requests apart.
     */
    public static boolean requestWriteStoragePermission(Activity activity,int request_flag) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                hasPermission = false;

                ActivityCompat.requestPermissions(activity,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request_flag);

            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            }
        }

        return hasPermission;
    }
    /**
     * Appends the permission to the list only when it is not granted, so the list collects what
     * still needs requesting; the return value is true in both cases.
     */
    public static boolean addPermissionIfDenied(Context context ,List<String> preparedPermissionsList, String permission) {
        if (context.getApplicationContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            preparedPermissionsList.add(permission);
            return true;
        }
        return true;
    }

    public static boolean checkLocationPermissions(FragmentActivity f)
    {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This branch needs both location permissions granted. Otherwise the else branch
            // requests only the two location permissions with code 101.
            if (ContextCompat.checkSelfPermission(f, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(f, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    ) {

                // Both runtime permissions are held, but the fine-location app op can still be
                // switched off; in that case the method returns false without showing a dialog.
                if (!PermissionUtils.hasFineLocationOp(f)) {
                    hasPermission = false;
                }
            } else {

                hasPermission = false;

                ActivityCompat.requestPermissions(f,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        101);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            }
        }

        return hasPermission;
    }

    /**
     * An empty result array, such as from an interrupted request, counts as denied, as does any
     * single non-granted entry.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only MODE_IGNORED counts as blocked; any other mode, and any SDK below KitKat, is reported
     * as allowed.
     */
    public static Boolean hasFineLocationOp(FragmentActivity f){
        AppOpsManager appopsMgr = (AppOpsManager) f.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        if  ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            if (appopsMgr.checkOp(AppOpsManager.OPSTR_FINE_LOCATION, Binder.getCallingUid(),f.getPackageName()) == AppOpsManager.MODE_IGNORED) {
                return false;
            }else{
                return true;
            }
        }
        return true;
    }

    /**
     * Unlike the other request methods there is no SDK check here; it relies on ContextCompat's
     * check alone, with the caller's request code.
     */
    public static boolean requestPhoneStatePermission(Activity activity, int requestFlag) {
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    requestFlag);
        }

        return hasPermission;
    }

    /**
     * Requests read-contacts access with code 103 when it is missing on Marshmallow or later.
     */
    public static boolean requestContactsPermission(FragmentActivity activity) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        103);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            }
        }

        return hasPermission;
    }
}
