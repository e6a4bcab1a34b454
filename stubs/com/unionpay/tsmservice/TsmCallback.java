// Stand-in for the UnionPay TSM add-on SDK's AIDL interface TsmCallback (com.unionpay.tsmservice,
// not served): the result callback of every request. The stand-in service runs in the app's
// process, so asInterface only resolves local binders; a binder from another process gives null.
package com.unionpay.tsmservice;

import android.os.Bundle;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface TsmCallback extends IInterface {

    void onResult(Bundle result) throws RemoteException;

    void onError(String errorCode, String errorDesc) throws RemoteException;

    abstract class Stub extends Binder implements TsmCallback {
        private static final String DESCRIPTOR = "com.unionpay.tsmservice.TsmCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TsmCallback asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof TsmCallback ? (TsmCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
