/*
 * Service that exposes TransCmdServiceStub to binding clients, for example UPTsmForOraService,
 * which binds it with BIND_AUTO_CREATE and wraps the binder as a BLETransCMDService. Apart from
 * that it only logs, keeps rebinding enabled by returning true from onUnbind, and asks to be
 * restarted with START_STICKY.
 */
package com.unionpay.blepayservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class TSMBLETransCMDService extends Service {
    private String tag = "TSMBLETransCMDService";

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(tag, "onBind: " + intent + " ");

        return new TransCmdServiceStub();
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy:  ------------------>");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(tag, "onUnbind:  ------------------>" + intent);
        super.onUnbind(intent);

        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand: ");

        return Service.START_STICKY;
    }

}
