/*
 * Service that is started rather than bound. On each start command it fetches the
 * TsmServiceManager instance, registers a connection callback, binds it and publishes it through
 * UnionSession so that other code can reach it. The callback sets UnionSession's pending-task flag
 * to true on connect and false on disconnect. onDestroy reverses those steps, removing the
 * callback, unbinding and clearing UnionSession's reference, and it relies on the tsmService field
 * that onStartCommand assigned.
 */
package com.unionpay.blepayservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.unionpay.tsmservice.TsmServiceManager;
import com.unionpay.tsmservice.union.UnionSession;

public class UPTsmAddonManager extends Service {
    private TsmServiceManager tsmService;

    /**
     * Held in a final field so the same instance passed to addConnectionCallback can later be
     * passed to removeConnectionCallback.
     */
    private final TsmServiceManager.TsmConnectionCallback tsmCallback = new TsmServiceManager.TsmConnectionCallback() {

        @Override
        public void onConnected() {
            UnionSession.getInstance().setHasPendingTask(true);
            Log.e("Test_UPTsmAddonManager", "TsmService connected.");
        }

        @Override
        public void onDisconnected() {
        	UnionSession.getInstance().setHasPendingTask(false);
            Log.e("Test_UPTsmAddonManager", "TsmService disconnected.");
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service throws, so it runs only when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("Test_UPTsmAddonManager", "UPTsmAddonManager onDestroy");

        // Removed before unbinding so that the disconnect caused by unbind does not reset the
        // pending-task flag through this callback.
        tsmService.removeConnectionCallback(tsmCallback);
        try {
            tsmService.unbind();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        UnionSession.getInstance().setCallback(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Test_UPTsmAddonManager", "UPTsmAddonManager onStartCommand");
        tsmService = TsmServiceManager.getInstance(getApplicationContext());

        tsmService.addConnectionCallback(tsmCallback);
        tsmService.bind();
        
        // Publishes the manager so that code holding UnionSession, for example
        // UPTsmForOraService.onCreate, reuses it instead of binding a second time.
        UnionSession.getInstance().setCallback(tsmService);

        return super.onStartCommand(intent, flags, startId);
    }

}
