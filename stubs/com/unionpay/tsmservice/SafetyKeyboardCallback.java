// Stand-in for the UnionPay TSM add-on SDK's AIDL interface SafetyKeyboardCallback
// (com.unionpay.tsmservice, not served): the safety keyboard callback; nothing in the app
// implements or calls it. The stand-in service runs in the app's process, so asInterface only
// resolves local binders; a binder from another process gives null.
package com.unionpay.tsmservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface SafetyKeyboardCallback extends IInterface {
    abstract class Stub extends Binder implements SafetyKeyboardCallback {
        private static final String DESCRIPTOR = "com.unionpay.tsmservice.SafetyKeyboardCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SafetyKeyboardCallback asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof SafetyKeyboardCallback ? (SafetyKeyboardCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
