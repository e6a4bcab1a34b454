/*
 * Checks whether the GPS location provider is switched on, and shows a dialog that offers to open
 * the device's location settings. isGpsEnabled is a standalone check. showGpsAlert builds and
 * shows the dialog and takes action only when the user confirms. The two methods share no state,
 * so callers usually check first and show the alert only on a false result.
 */
package com.telnero.ecard.view.exchange.flow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.dialog.OraDialog;

public class GpsAlertHelper {

    public static void showGpsAlert(final Context context) {

        final OraDialog.Builder builder = new OraDialog.Builder(context);

        // The layout is inflated with no parent, and its dialog_message TextView then receives the
        // GPS hint text before the view is handed to the builder.
        View layout = View.inflate(context, R.layout.exchange_dialog, null);
        TextView textView = (TextView) layout.findViewById(R.id.dialog_message);
        textView.setText(context.getResources().getString(R.string.relation_map_gps_alert_content));
        builder.setCustomView(layout);

        // Cancel runs no action of its own.
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The activity is started from the application context, which is not an Activity
                // and has no task, so the new-task flag is required.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.getApplicationContext().startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    //无法打开定位设置时改为打开系统设置
                    intent.setAction(Settings.ACTION_SETTINGS);
                    // The same intent is reused with only its action changed, so the new-task flag
                    // carries over; any failure here is swallowed, so tapping OK never throws.
                    try {
                        context.getApplicationContext().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        });
        final OraDialog alertDialog = builder.create(false);

        alertDialog.show();

    }

    /**
     * Returns false both when the location service is unavailable and when the provider check
     * throws SecurityException, so callers treat "cannot tell" the same as "off".
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        if (lm != null) {
            try {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ex) {
            }
        }
        return gpsEnabled;
    }
}
