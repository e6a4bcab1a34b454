/*
 * Binder interface for a service that takes callback registrations keyed by a package name and
 * forwards commands with a byte payload. Stub maps transaction codes to the three methods and
 * writes the replies, while Proxy marshals calls from the caller's side and blocks for each reply.
 * Register and unregister return a boolean sent as int 1 or 0, and sendData returns nothing.
 */
package com.lorvitro.phone.bt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ISppService extends IInterface {
	public abstract boolean registerCallback(String pkgName, ISppCallback client)
			throws RemoteException;

	public abstract boolean unregisterCallback(String pkgName,
			ISppCallback client) throws RemoteException;

	public abstract void sendData(int cmd, int type, byte[] data)
			throws RemoteException;

	public static abstract class Stub extends Binder implements ISppService {
		/**
		 * Both ends must use these codes: registerCallback is FIRST_CALL_TRANSACTION,
		 * unregisterCallback +1 and sendData +2.
		 */
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_sendData = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			attachInterface(this, "com.lorvitro.phone.bt.ISppService");
		}

		/**
		 * Same lookup as the callback stub: null for null, the local object when in-process,
		 * otherwise a Proxy.
		 */
		public static ISppService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj
					.queryLocalInterface("com.lorvitro.phone.bt.ISppService");
			if ((iin != null) && ((iin instanceof ISppService))) {
				return ((ISppService) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.lorvitro.phone.bt.ISppService");
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface("com.lorvitro.phone.bt.ISppService");
				String pkgName = data.readString();
				// The callback arrives as a binder and is wrapped by
				// ISppCallback.Stub.asInterface. It comes out null if the sender wrote a null
				// binder, and as a Proxy for a remote one.
				ISppCallback client = ISppCallback.Stub.asInterface(data
						.readStrongBinder());
				boolean _result = unregisterCallback(pkgName, client);
				reply.writeNoException();
				// The result follows the no-exception header, the order in which Proxy reads them.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface("com.lorvitro.phone.bt.ISppService");
				String pkgName = data.readString();
				ISppCallback client = ISppCallback.Stub.asInterface(data
						.readStrongBinder());
				boolean _result = registerCallback(pkgName, client);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_sendData: {
				data.enforceInterface("com.lorvitro.phone.bt.ISppService");
				int cmd = data.readInt();
				int type = data.readInt();
				// createByteArray returns null when the sender wrote a null array, so sendData may
				// receive null.
				byte[] datas = data.createByteArray();
				sendData(cmd, type, datas);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISppService {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return this.remote;
			}

			public boolean registerCallback(String pkgName, ISppCallback client)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.lorvitro.phone.bt.ISppService");
					_data.writeString(pkgName);
					// A null client is sent as a null binder instead of throwing.
					_data.writeStrongBinder(client != null ? client.asBinder()
							: null);
					this.remote.transact(
							ISppService.Stub.TRANSACTION_registerCallback,
							_data, _reply, 0);
					_reply.readException();
					// The boolean is read only after readException, because the reply starts with
					// the exception header.
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public boolean unregisterCallback(String pkgName,
					ISppCallback client) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.lorvitro.phone.bt.ISppService");
					_data.writeString(pkgName);
					_data.writeStrongBinder(client != null ? client.asBinder()
							: null);
					this.remote.transact(
							ISppService.Stub.TRANSACTION_unregisterCallback,
							_data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void sendData(int cmd, int type, byte[] data)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.lorvitro.phone.bt.ISppService");
					_data.writeInt(cmd);
					_data.writeInt(type);
					// Writes a length and then the bytes; a null array is written so that the
					// receiver gets null.
					_data.writeByteArray(data);
					this.remote.transact(
							ISppService.Stub.TRANSACTION_sendData, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
