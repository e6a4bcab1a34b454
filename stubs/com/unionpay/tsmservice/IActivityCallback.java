// Stand-in for the UnionPay TSM add-on SDK's AIDL interface IActivityCallback
// (com.unionpay.tsmservice, not served): the callback of the SDK screens; nothing in the app
// implements or calls it. The stand-in service runs in the app's process, so asInterface only
// resolves local binders; a binder from another process gives null.
package com.unionpay.tsmservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IActivityCallback extends IInterface {
    abstract class Stub extends Binder implements IActivityCallback {
        private static final String DESCRIPTOR = "com.unionpay.tsmservice.IActivityCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivityCallback asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IActivityCallback ? (IActivityCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
