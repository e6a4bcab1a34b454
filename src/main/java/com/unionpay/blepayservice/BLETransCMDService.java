/*
 * Defines a Binder contract for a command channel: a version query, a readiness check, and
 * transmit, which sends one byte buffer and gets one byte array back. It follows the same stub and
 * proxy pattern as the other service interface. asInterface picks the local object or a proxy,
 * proxies marshal the descriptor token and arguments, and onTransact unmarshals them, calls the
 * implementation and writes the reply in matching order. The transaction codes are not in
 * declaration order, and both sides read them from the same constants.
 */
package com.unionpay.blepayservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BLETransCMDService extends IInterface {
    public int getVersion() throws RemoteException;
    byte[] transmit(byte[] buffer) throws RemoteException;
    boolean isReady() throws RemoteException;

    /**
     * Package-private, so only code in this package can extend it. Subclasses implement the three
     * methods, and the constructor registers the descriptor so that in-process callers get the
     * object directly.
     */
    static abstract class BLETransCMDStub extends Binder implements BLETransCMDService {
        public BLETransCMDStub() {
            attachInterface(this, "com.unionpay.blepayservice.IBLETransCMDService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.unionpay.blepayservice.IBLETransCMDService");
                    return true;

                case TRANSACTION_getVersion: {
                    data.enforceInterface("com.unionpay.blepayservice.IBLETransCMDService");
                    int _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_transmit: {
                    data.enforceInterface("com.unionpay.blepayservice.IBLETransCMDService");
                    // A null buffer from the proxy arrives as null, since writeByteArray(null)
                    // stores a length of -1 and createByteArray reads that back as null.
                    byte[] _arg0 = data.createByteArray();
                    byte[] _result = this.transmit(_arg0);
                    reply.writeNoException();
                    // The reply array is length-prefixed the same way, so a transmit that returns
                    // null reaches the caller as null rather than as an empty array.
                    reply.writeByteArray(_result);
                    return true;
                }

                case TRANSACTION_isReady: {
                    data.enforceInterface("com.unionpay.blepayservice.IBLETransCMDService");
                    boolean _result = this.isReady();
                    reply.writeNoException();
                    // Binder has no boolean slot here, so true travels as 1 and false as 0; the
                    // proxy treats any nonzero int as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Null in gives null out; a binder whose local interface is registered under this
         * descriptor is returned as is, and any other binder is wrapped in a proxy.
         */
        public static BLETransCMDService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.unionpay.blepayservice.IBLETransCMDService");
            if (((iin != null) && (iin instanceof BLETransCMDService))) {
                return ((BLETransCMDService) iin);
            }
            return new BLETransCMDProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        private static class BLETransCMDProxy implements BLETransCMDService {
            private IBinder remote;

            BLETransCMDProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLETransCMDService");

                    // The unqualified TRANSACTION_ constants resolve to the enclosing stub's
                    // fields, so proxy and stub always send and dispatch the same numbers.
                    remote.transact(TRANSACTION_getVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public byte[] transmit(byte[] buffer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLETransCMDService");
                    _data.writeByteArray(buffer);

                    remote.transact(TRANSACTION_transmit, _data, _reply, 0);
                    _reply.readException();
                    // Read only after readException succeeded; a -1 length from the serving side
                    // becomes null here.
                    _result = _reply.createByteArray();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLETransCMDService");

                    remote.transact(TRANSACTION_isReady, _data, _reply, 0);
                    _reply.readException();
                    // Mirrors the 1/0 encoding written in onTransact.
                    _result = 0 != _reply.readInt();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

        }

        /**
         * On the wire, getVersion is 1, isReady is 2 and transmit is 3, which differs from the
         * order the methods are declared in; a peer that numbers by declaration order would call
         * the wrong method.
         */
        public static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_transmit = IBinder.FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 1;
    }
}
