/*
 * Service that, when created, makes sure a TsmServiceManager is bound and published in
 * UnionSession, and binds TSMBLETransCMDService so that its command channel can be passed to
 * BlePayManager. If UnionSession already holds a manager it is reused; otherwise one is obtained,
 * given this service's callback, bound and stored. When the TSM connection drops, the callback
 * clears the session reference, unbinds and runs initTsmService to bind again. The tsmService
 * field is shared by the lifecycle methods and the callback, and onDestroy reloads it from
 * UnionSession before unbinding.
 */
package com.unionpay.blepayservice;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telnero.ecard.framework.util.Logger;
import com.unionpay.tsmservice.TsmServiceManager;
import com.unionpay.tsmservice.union.UnionSession;

public class UPTsmForOraService extends Service {
    private TsmServiceManager tsmService;
    private BLETransCMDService bleService;
    /**
     * Called once bindService has connected. The binder is wrapped with asInterface, so
     * BlePayManager gets the service object itself in the same process or a proxy across
     * processes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = BLETransCMDService.BLETransCMDStub.asInterface(service);
            BlePayManager.getInstance().setChannelListener(bleService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("Ble", "------------>disconnect IBLETransCMDService");
        }
    };

    private final TsmServiceManager.TsmConnectionCallback tsmCallback = new TsmServiceManager.TsmConnectionCallback() {

        @Override
        public void onConnected() {
            Logger.error("BLETEST", "TsmService connected.");
        }

        @Override
        public void onDisconnected() {
            Logger.error("BLETEST", "TsmService disconnected.");

            // Drop the lost connection and connect again
            UnionSession.getInstance().setCallback(null);

            tsmService.addConnectionCallback(null);

            try {
                // If unbind throws, tsmService keeps the old manager, but initTsmService below
                // overwrites it in either case.
                tsmService.unbind();
                tsmService = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Reconnects at once from inside the disconnect callback, through the same steps
            // onCreate uses when no manager is stored.
            initTsmService();
        }

    };

    /**
     * Gets the manager, registers this service's callback, binds, and then stores the manager in
     * UnionSession so that later instances of this service find it in onCreate and onDestroy.
     */
    private void initTsmService() {
        tsmService = TsmServiceManager.getInstance(getApplicationContext());

        tsmService.addConnectionCallback(tsmCallback);
        tsmService.bind();

        UnionSession.getInstance().setCallback(tsmService);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A manager already published, for example by UPTsmAddonManager, is reused as is, and this
        // service's callback is not added to it.
        tsmService = UnionSession.getInstance().getCallback();
        if(null == tsmService) {
            tsmService = TsmServiceManager.getInstance(getApplicationContext());

            tsmService.addConnectionCallback(tsmCallback);
            tsmService.bind();

            UnionSession.getInstance().setCallback(tsmService);
        }

        // BIND_AUTO_CREATE creates TSMBLETransCMDService if it is not running; the binder arrives
        // later through serviceConnection, not during this call.
        bindService(new Intent(this, TSMBLETransCMDService.class), serviceConnection, Service.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The manager is read from UnionSession rather than from the field, so this unbinds
        // whichever manager is currently published, including one that another component created.
        tsmService = UnionSession.getInstance().getCallback();
        if(null != tsmService) {
            tsmService.removeConnectionCallback(tsmCallback);
            try {
                tsmService.unbind();
                tsmService = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
