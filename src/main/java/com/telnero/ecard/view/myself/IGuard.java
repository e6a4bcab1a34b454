/*
 * Binder interface with the single call verify, plus a Stub for a local service to subclass; the
 * Stub registers itself under a fixed descriptor and dispatches incoming transactions to verify.
 */
package com.telnero.ecard.view.myself;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGuard extends IInterface
{
    public void verify() throws RemoteException;

    public abstract static class Stub extends Binder implements IGuard
    {
        public Stub()
        {
            attachInterface(this, "com.telnero.ecard.view.myself.GuardAidl");
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag)
                throws RemoteException
        {
            boolean flag2 = true;
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flag);

                // This code equals IBinder.INTERFACE_TRANSACTION; the reply carries the descriptor
                // so a client can check which interface it reached.
                case 1598968902:
                    reply.writeString("com.telnero.ecard.view.myself.GuardAidl");
                    break;
                case 1:
                    // Rejects the call unless the caller wrote the same descriptor at the start of
                    // the parcel.
                    data.enforceInterface("com.telnero.ecard.view.myself.GuardAidl");
                    verify();
                    reply.writeNoException();
                    break;
            }
            return flag2;
        }
    }
}
