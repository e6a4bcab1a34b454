/*
 * Exposes the BLE secure-element operations of the BlePayManager singleton to binder clients. Each
 * override logs entry and exit, makes one manager call and returns its value; the string getters
 * turn null into an empty string. getState is the only method that adds a check of its own,
 * testing the manager's close status before closing.
 */
package com.unionpay.blepayservice;

import android.os.RemoteException;
import android.util.Log;

public class BleServiceStub extends com.unionpay.blepayservice.BLEService.BLEServiceStub {
    public String logTag ="TSMBLEServiceStub";

    /**
     * Returns the status from BlePayManager.init(), so every call invokes the manager's init.
     */
    @Override
    //初始化,返回初始化结果
    public int getVersion() throws RemoteException {
        Log.e(logTag, "init:--->enter ");
        int status = BlePayManager.getInstance().init();
        Log.e(logTag, "init:---> exit " + status);
        return status;
    }

    /**
     * Closes the given channel only when getCloseStatus() is non-zero and returns
     * closeLogicChannel's status; when the close status is 0, nothing is closed and 0 is returned.
     */
    @Override
    //关闭指定的逻辑通道
    public int getState(int channelId) throws RemoteException {
        Log.e(logTag, "closeLogicChannel: enter ----->");
        int status = 0;
        //1.check isClosed
        int isClosed = BlePayManager.getInstance().getCloseStatus();
        Log.e(logTag, "close: --isClosed--->" + isClosed);

        if (isClosed != 0) {
            status = BlePayManager.getInstance().closeLogicChannel(channelId);
        }
        Log.e(logTag, "closeLogicChannel: close ----->" + status);
        return status;
    }

    /**
     * Passes the AID bytes to openLogicChannel and returns the manager's Channel unchanged,
     * including null.
     */
    @Override
    //根据AID打开逻辑通道
    public Channel openChannel(byte[] appId) throws RemoteException {
        Log.e(logTag, "openLogicChannel: enter----->");
        Channel ret = BlePayManager.getInstance().openLogicChannel(appId);
        Log.e(logTag, "openLogicChannel: exit----->");
        return ret;
    }

    /**
     * Returns the SE status from querySeStatus, mapping null to an empty string; the BTC and CPLC
     * getters below apply the same mapping.
     */
    @Override
    //获取Se状态信息
    public String getDeviceId() throws RemoteException {
        Log.e(logTag, "bleSEStatus: enter ----->");
        String ret = BlePayManager.getInstance().querySeStatus();
        Log.e(logTag, "bleSEStatus: exit  ----->");
        return ret == null ? "" : ret;
    }

    @Override
    //获取SE BTC信息
    public String getSerialNumber() throws RemoteException {
        Log.e(logTag, "getBTCInfo: --enter--->");
        String btcinfo = BlePayManager.getInstance().queryBtcInfo();
        Log.e(logTag, "getBTCInfo: --exit--->" + btcinfo);
        return btcinfo == null ? "" : btcinfo;
    }

    @Override
    //获取SE CPLC信息
    public String getSessionId() throws RemoteException {
        Log.e(logTag, "getCPLCInfo: --enter--->");
        String cplcinfo = BlePayManager.getInstance().queryCplc();
        Log.e(logTag, "getCPLCInfo: --exit--->" + cplcinfo);
        return cplcinfo == null ? "" : cplcinfo;
    }

}
