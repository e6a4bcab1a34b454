// Stand-in for the UnionPay TSM add-on SDK's AIDL interface TsmProgressCallback
// (com.unionpay.tsmservice, not served): the progress callback of downloads, deletions and
// commands. The stand-in service runs in the app's process, so asInterface only resolves local
// binders; a binder from another process gives null.
package com.unionpay.tsmservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface TsmProgressCallback extends IInterface {

    void onProgress(int progress) throws RemoteException;

    abstract class Stub extends Binder implements TsmProgressCallback {
        private static final String DESCRIPTOR = "com.unionpay.tsmservice.TsmProgressCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TsmProgressCallback asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof TsmProgressCallback ? (TsmProgressCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
