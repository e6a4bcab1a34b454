package com.telnero.ecard.framework.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.myself.IGuard;

/**
 * CoreService's keep-alive partner: each binds the other, and when CoreService goes away this
 * service starts and binds it again. verify (called by CoreService once connected) does the same.
 */
public class RemoteService extends Service {
    private static final String TAG = "RemoteService";

    private final GuardBinder binder = new GuardBinder();
    private boolean bound;

    private final ServiceConnection coreConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info(TAG, "CoreService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, "CoreService disconnected");
            bindCore();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bindCore();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (bound) {
            unbindService(coreConnection);
            bound = false;
        }
        super.onDestroy();
    }

    private void bindCore() {
        startService(new Intent(this, CoreService.class));
        bound = bindService(new Intent(this, CoreService.class), coreConnection, Context.BIND_IMPORTANT);
    }

    private class GuardBinder extends IGuard.Stub {
        @Override
        public void verify() throws RemoteException {
            bindCore();
        }
    }
}
