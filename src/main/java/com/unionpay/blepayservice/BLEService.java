/*
 * Defines a Binder contract of six calls (version, opening a Channel from a byte payload, a state
 * lookup by int, and three string identifiers) together with the stub and proxy that carry it
 * between processes. A client passes the IBinder it received to asInterface, which hands back the
 * serving object itself when it lives in the same process, or else a proxy. Each proxy method
 * writes the interface token and its arguments into a Parcel, transacts with a fixed code, then
 * reads an exception marker followed by the result. On the serving side, onTransact switches on
 * that code, checks the token, calls the concrete method and writes the reply in exactly the order
 * the proxy reads it, so the descriptor, the codes and the field order must match on both sides.
 */
package com.unionpay.blepayservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface BLEService extends IInterface {
    int getVersion() throws RemoteException;

    Channel openChannel(byte[] payload) throws RemoteException;

    int getState(int what) throws RemoteException;

    String getDeviceId() throws RemoteException;

    String getSerialNumber() throws RemoteException;

    String getSessionId() throws RemoteException;

    /**
     * Concrete services extend this and supply the six methods; the stub itself only decodes
     * incoming transactions and encodes replies.
     */
    public static abstract class BLEServiceStub extends Binder implements BLEService {
        public BLEServiceStub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it for in-process callers; the same string must be used by
            // writeInterfaceToken and enforceInterface or every call is rejected.
            attachInterface(this, "com.unionpay.blepayservice.IBLEService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's own descriptor query is answered before any token check, because
                // the caller sends no token with it.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.unionpay.blepayservice.IBLEService");
                    return true;
                case TRANSACTION_getVersion: {
                    // enforceInterface throws if the token the proxy wrote is not this descriptor,
                    // so a parcel meant for another interface never reaches getVersion.
                    data.enforceInterface("com.unionpay.blepayservice.IBLEService");
                    int _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_openChannel: {
                    data.enforceInterface("com.unionpay.blepayservice.IBLEService");
                    // createByteArray reads the length written by writeByteArray; a null payload
                    // sent by the proxy arrives here as null, so openChannel must accept null.
                    byte[] _arg0 = data.createByteArray();
                    Channel _result = this.openChannel(_arg0);
                    reply.writeNoException();
                    // A 1/0 marker precedes the Channel so that a null return can be told apart
                    // from an object; the proxy checks this int at the matching point before it
                    // calls CREATOR.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the Channel it is being written as a
                        // return value, which it may use to release resources tied to the object.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface("com.unionpay.blepayservice.IBLEService");
                    // The int is read at the same position where the proxy's getState wrote it,
                    // right after the token.
                    int _arg0 = data.readInt();
                    int _result = this.getState(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDeviceId: {
                    data.enforceInterface("com.unionpay.blepayservice.IBLEService");
                    String _result = this.getDeviceId();
                    reply.writeNoException();
                    // writeString accepts null, and readString on the proxy side then yields null,
                    // so these string getters may return null across the call.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSerialNumber: {
                    data.enforceInterface("com.unionpay.blepayservice.IBLEService");
                    String _result = this.getSerialNumber();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getSessionId: {
                    data.enforceInterface("com.unionpay.blepayservice.IBLEService");
                    String _result = this.getSessionId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }

            // Codes not matched above go to Binder's default handling, which covers the
            // framework's built-in codes and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds one
         * under the descriptor, and otherwise a new proxy, so callers use the same interface
         * whether or not the service is remote.
         */
        public static BLEService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.unionpay.blepayservice.IBLEService");
            if (((iin != null) && (iin instanceof BLEService))) {
                return ((BLEService) iin);
            }
            return new BLEServiceProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each call obtains two pooled Parcels and recycles them in finally, so they go back to
         * the pool even when transact or readException throws.
         */
        private static class BLEServiceProxy implements BLEService {
            private IBinder remote;

            BLEServiceProxy(IBinder remote) {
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
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");

                    // Flag 0 makes the call two-way, so the calling thread waits until the serving
                    // side has written its reply.
                    remote.transact(BLEServiceStub.TRANSACTION_getVersion, _data, _reply, 0);
                    // readException rethrows an exception the serving side recorded instead of
                    // writeNoException; it has to come before reading the result because it
                    // consumes the header written at that point.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Channel openChannel(byte[] payload) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Channel _result;
                try {
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");
                    _data.writeByteArray(payload);

                    remote.transact(BLEServiceStub.TRANSACTION_openChannel, _data, _reply, 0);
                    _reply.readException();
                    // Matches the 1/0 marker written by onTransact: any nonzero value means a
                    // Channel follows, 0 means the service returned null.
                    if ((0 != _reply.readInt())) {
                        // CREATOR must read the fields in the order Channel.writeToParcel wrote
                        // them on the serving side.
                        _result = Channel.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getState(int what) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");
                    // Written after the token so that onTransact's readInt picks it up as the
                    // first argument.
                    _data.writeInt(what);

                    remote.transact(BLEServiceStub.TRANSACTION_getState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getDeviceId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");

                    remote.transact(BLEServiceStub.TRANSACTION_getDeviceId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSerialNumber() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");

                    remote.transact(BLEServiceStub.TRANSACTION_getSerialNumber, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getSessionId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("com.unionpay.blepayservice.IBLEService");

                    remote.transact(BLEServiceStub.TRANSACTION_getSessionId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * These codes identify the calls on the wire and both sides use them.
         * FIRST_CALL_TRANSACTION is 1, so for example getState is 1 + 2 = 3. Renumbering them
         * breaks any peer built with the old values.
         */
        public static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_openChannel = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_getDeviceId = IBinder.FIRST_CALL_TRANSACTION + 3;
        public static final int TRANSACTION_getSerialNumber = IBinder.FIRST_CALL_TRANSACTION + 4;
        public static final int TRANSACTION_getSessionId = IBinder.FIRST_CALL_TRANSACTION + 5;
    }
}
