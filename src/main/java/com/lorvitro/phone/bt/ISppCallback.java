/*
 * Binder callback channel that delivers readiness, state, progress, messages, found devices,
 * connections, errors and disconnections, each as a blocking two-way call. Stub turns an incoming
 * transaction code and parcel back into a call on the local implementation. Proxy does the reverse
 * on the caller's side: it writes an interface token and the arguments, transacts, then rethrows
 * any exception the other side reported. Both sides must agree exactly on each method's code and
 * on the order and encoding of its arguments, and nullable parcelable arguments travel behind an
 * int flag, 1 when present and 0 for null.
 */
package com.lorvitro.phone.bt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Through Proxy any of these methods can throw RemoteException, for example when the receiving
 * process has died.
 */
public abstract interface ISppCallback extends IInterface{
	public abstract void onReady() throws RemoteException;
	
    public abstract void onStateChanged(int state) throws RemoteException;
    
    public abstract void onProgress(int progress, int cmd) throws RemoteException;
    
    public abstract void onMessage(int cmd, String msg) throws RemoteException;
    
    /**
     * device may be null; a presence flag written before it tells the receiver whether item fields
     * follow.
     */
    public abstract void onDeviceFound(BleScanResultItem device) throws RemoteException;

    /**
     * The boolean crosses the binder as an int, nonzero meaning true, and connectionInfo may be
     * null.
     */
    public abstract void onConnected(boolean isOpen, BleConnectionInfo connectionInfo) throws RemoteException;
    
    public abstract void onError(int errorCode) throws RemoteException;
    
    public abstract void onDisconnected(boolean isForce, BleConnectionInfo connectionInfo) throws RemoteException;

    public static abstract class Stub extends Binder
            implements ISppCallback
    {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and do not follow declaration order:
         * onStateChanged +0, onMessage +1, onConnected +2, onDisconnected +3, onDeviceFound +4,
         * onError +5, onProgress +6, onReady +7. Every process speaking this interface must use
         * the same offsets, or a call runs the wrong method with a misread parcel.
         */
        static final int TRANSACTION_onReady = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDeviceFound = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onConnected = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onDisconnected = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Registers this object as the local implementation for the descriptor, so asInterface in
         * the same process returns it directly instead of wrapping it in a Proxy.
         */
        public Stub()
        {
            attachInterface(this, "com.lorvitro.phone.bt.ISppCallback");
        }

        /**
         * Returns null for a null binder and the object itself when the binder lives in this
         * process and implements the interface. Otherwise it returns a Proxy that marshals each
         * call across the binder.
         */
        public static ISppCallback asInterface(IBinder obj)
        {
            if (obj == null)
                return null;

            IInterface iin = obj
                    .queryLocalInterface("com.lorvitro.phone.bt.ISppCallback");

            if ((iin != null) && ((iin instanceof ISppCallback)))
                return (ISppCallback) iin;

            return new Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Decodes one incoming call: it checks the interface token, reads the arguments in the
         * order Proxy wrote them and invokes the matching method. It then writes a no-exception
         * header, so Proxy's readException returns normally. Unknown codes go to Binder's default
         * handling, whose result is returned as is.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            boolean _result;
            switch (code)
            {
                // Descriptor query from the framework, answered with the interface name and
                // without a token check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.lorvitro.phone.bt.ISppCallback");
                    _result = true;
                    break;
                }
                case TRANSACTION_onReady:
                {
                	// enforceInterface throws SecurityException if the caller's token names a
                	// different interface, stopping the call before any argument is read.
                	data.enforceInterface("com.lorvitro.phone.bt.ISppCallback");
                    onReady();
                    reply.writeNoException();
                    _result = true;
                    break;
                }
                case TRANSACTION_onMessage:
                {
                    data.enforceInterface("com.lorvitro.phone.bt.ISppCallback");
                    // cmd is read before msg, matching the write order in Proxy.onMessage; if
                    // either side swaps them, the parcel is misread.
                    int cmd = data.readInt();
                    String msg = data.readString();
                    onMessage(cmd, msg);
                    reply.writeNoException();
                    _result = true;
                    break;
                }
                case TRANSACTION_onStateChanged:
                {
                    data.enforceInterface("com.lorvitro.phone.bt.ISppCallback");
                    int state = data.readInt();
                    onStateChanged(state);
                    reply.writeNoException();
                    _result = true;
                    break;
                }
                case TRANSACTION_onProgress:
                {
                    data.enforceInterface("com.lorvitro.phone.bt.ISppCallback");
                    // progress comes first, then cmd, as Proxy.onProgress writes them.
                    int progress = data.readInt();
                    int cmd = data.readInt();
                    onProgress(progress, cmd);
                    reply.writeNoException();
                    _result = true;
                    break;
                }
                case TRANSACTION_onDeviceFound:
                {
                    data.enforceInterface("com.lorvitro.phone.bt.ISppCallback");
                    BleScanResultItem device = null;
                    // A zero flag means the sender passed null, so no item fields follow and
                    // device stays null.
                    if (0 != data.readInt())
                    {
                    	device = BleScanResultItem.CREATOR.createFromParcel(data);
                    }
                    onDeviceFound(device);
                    reply.writeNoException();
                    _result = true;
                    break;
                }
                case TRANSACTION_onConnected:
                {
                    data.enforceInterface("com.lorvitro.phone.bt.ISppCallback");
                    // The first int encodes the boolean and the second is the presence flag for
                    // info. Example: ints 1 then 0 give onConnected(true, null) without touching
                    // the CREATOR.
                    boolean forceClose = data.readInt() != 0;
                    BleConnectionInfo info = null;
                    if (0 != data.readInt())
                    	info = BleConnectionInfo.CREATOR.createFromParcel(data);
                    onConnected(forceClose, info);
                    reply.writeNoException();
                    _result = true;
                    break;
                }
                case TRANSACTION_onError:
                {
                    data.enforceInterface("com.lorvitro.phone.bt.ISppCallback");
                    int errorCode = data.readInt();
                    onError(errorCode);
                    reply.writeNoException();
                    _result = true;
                    break;
                }
                case TRANSACTION_onDisconnected:
                {
                    data.enforceInterface("com.lorvitro.phone.bt.ISppCallback");
                    // Same layout as onConnected: the boolean as an int, then the presence flag,
                    // then name and address only when the flag is nonzero.
                    boolean forceClose = data.readInt() != 0;
                    BleConnectionInfo info = null;
                    if (0 != data.readInt())
                    	info = BleConnectionInfo.CREATOR.createFromParcel(data);
                    onDisconnected(forceClose, info);
                    reply.writeNoException();
                    _result = true;
                    break;
                }

                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Each handled case sets _result to true, so a known code always reports the
            // transaction as consumed.
            return _result;
        }

        private static class Proxy
                implements ISppCallback
        {
            private IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote binder, not this object, so handing the callback on
             * passes the original binder.
             */
            public IBinder asBinder()
            {
                return this.remote;
            }

            public void onReady() throws RemoteException
            {
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lorvitro.phone.bt.ISppCallback");
                    // Flags 0 make this a two-way call: transact blocks until the other side's
                    // onTransact has run and written the reply.
                    this.remote.transact(ISppCallback.Stub.TRANSACTION_onReady, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply; after Stub's
                    // no-exception header it returns normally.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void onMessage(int cmd, String msg) throws RemoteException
            {
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lorvitro.phone.bt.ISppCallback");
                    // Written as cmd then msg, the order Stub reads them in.
                    _data.writeInt(cmd);
                    _data.writeString(msg);
                    this.remote.transact(ISppCallback.Stub.TRANSACTION_onMessage, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void onStateChanged(int state) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lorvitro.phone.bt.ISppCallback");
                    _data.writeInt(state);
                    // The state int is passed through unchanged; nothing here checks its range.
                    remote.transact(ISppCallback.Stub.TRANSACTION_onStateChanged, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void onProgress(int progress, int cmd) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lorvitro.phone.bt.ISppCallback");
                    _data.writeInt(progress);
                    _data.writeInt(cmd);
                    remote.transact(ISppCallback.Stub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            
            public void onDeviceFound(BleScanResultItem device) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lorvitro.phone.bt.ISppCallback");
                    // Writes 1 followed by the item's own fields, or just 0 for null, matching the
                    // flag Stub checks before calling the CREATOR.
                    if (null != device)
                    {
                    	_data.writeInt(1);
                    	device.writeToParcel(_data, 0);
                    }
                    else
                    	_data.writeInt(0);
                    remote.transact(ISppCallback.Stub.TRANSACTION_onDeviceFound, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onConnected(boolean isOpened, BleConnectionInfo connectionInfo)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lorvitro.phone.bt.ISppCallback");
                    // The boolean goes out as 1 or 0, and Stub turns any nonzero int back into
                    // true.
                    _data.writeInt(isOpened ? 1 : 0);
                    if (null != connectionInfo)
                    {
                    	_data.writeInt(1);
                    	// BleConnectionInfo ignores the flags argument and writes name then
                    	// address, which its CREATOR reads back in that order.
                    	connectionInfo.writeToParcel(_data, 0);                    	
                    }
                    else
                    	_data.writeInt(0);
                    this.remote.transact(ISppCallback.Stub.TRANSACTION_onConnected, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onError(int errorCode)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lorvitro.phone.bt.ISppCallback");
                    // The error code is sent as a raw int, with no mapping done on either side.
                    _data.writeInt(errorCode);
                    this.remote.transact(ISppCallback.Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onDisconnected(boolean isForce, BleConnectionInfo connectionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.lorvitro.phone.bt.ISppCallback");
                    // Same layout as onConnected: the boolean as an int, then the presence flag,
                    // then the info fields when present.
                    _data.writeInt(isForce ? 1 : 0);
                    if (null != connectionInfo)
                    {
                    	_data.writeInt(1);
                    	connectionInfo.writeToParcel(_data, 0);
                    }
                    else
                    	_data.writeInt(0);
                    this.remote.transact(ISppCallback.Stub.TRANSACTION_onDisconnected, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
