/*
 * Service that answers each onBind call with a new BleServiceStub and otherwise only logs its
 * lifecycle. Returning true from onUnbind asks the system to call onRebind when clients bind
 * again, and START_STICKY asks it to recreate the service after it is killed.
 */
package com.unionpay.blepayservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PayService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PayService", "onBind: " + intent + " ");

        return new BleServiceStub();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("PayService", "onDestroy:  ------------------>");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("PayService", "onUnbind:  ------------------>" + intent);
        super.onUnbind(intent);

        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PayService", "onStartCommand: ");

        // START_STICKY: after the process is killed the system restarts the service and may call
        // this again with a null intent.
        return START_STICKY;
    }
}
