/*
 * Defines a Binder interface that lets code in one process call a service in another. Callers get
 * an ITsmService from Stub.asInterface, which returns the local object when the binder lives in
 * the same process and otherwise wraps it in Proxy. Each Proxy method packs its arguments into a
 * Parcel behind the interface token and sends them under a fixed transaction code with a blocking
 * transact. It then rethrows any service-side exception and reads back one int; release reads
 * nothing back. On the service side, Stub.onTransact checks the token, unpacks the same fields in
 * the same order, calls the matching abstract method and writes its int into the reply. Request
 * objects cross as a presence int followed by their own Parcelable fields, and callbacks cross as
 * binders, so for every code the write order in Proxy and the read order in onTransact must stay
 * identical.
 */
package com.unionpay.tsmservice;

import com.unionpay.tsmservice.request.AppDataUpdateRequestParams;
import com.unionpay.tsmservice.request.AppDeleteRequestParams;
import com.unionpay.tsmservice.request.AppDownloadApplyRequestParams;
import com.unionpay.tsmservice.request.AppDownloadRequestParams;
import com.unionpay.tsmservice.request.AppLockRequestParams;
import com.unionpay.tsmservice.request.AppUnlockRequestParams;
import com.unionpay.tsmservice.request.BleKeyExchangeRequestParams;
import com.unionpay.tsmservice.request.CheckBinRequestParams;
import com.unionpay.tsmservice.request.ECashTopUpRequestParams;
import com.unionpay.tsmservice.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.request.ExchangeKeyRequestParams;
import com.unionpay.tsmservice.request.ExecuteCmdRequestParams;
import com.unionpay.tsmservice.request.GetAccountBalanceRequestParams;
import com.unionpay.tsmservice.request.GetAccountInfoRequestParams;
import com.unionpay.tsmservice.request.GetActiveCodeRequestParams;
import com.unionpay.tsmservice.request.GetAppDetailRequestParams;
import com.unionpay.tsmservice.request.GetAppListRequestParams;
import com.unionpay.tsmservice.request.GetAppStatusRequestParams;
import com.unionpay.tsmservice.request.GetAssociatedAppRequestParams;
import com.unionpay.tsmservice.request.GetEncryptDataRequestParams;
import com.unionpay.tsmservice.request.GetSMSAuthCodeRequestParams;
import com.unionpay.tsmservice.request.GetTransElementsRequestParams;
import com.unionpay.tsmservice.request.GetTransRecordRequestParams;
import com.unionpay.tsmservice.request.GetUniteAppListRequestParams;
import com.unionpay.tsmservice.request.InitRequestParams;
import com.unionpay.tsmservice.request.OpenCardApplyActivityRequestParams;
import com.unionpay.tsmservice.request.OpenCardDetailActivityRequestParams;
import com.unionpay.tsmservice.request.OpenUniteCardApplyActivityRequestParams;
import com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.request.SafetyKeyboardRequestParams;
import com.unionpay.tsmservice.request.SendApduRequestParams;
import com.unionpay.tsmservice.request.UniteAppDeleteRequestParams;
import com.unionpay.tsmservice.request.UniteAppDownloadRequestParams;
import com.unionpay.tsmservice.request.UniteCardActiveRequestParams;

/**
 * Every method except release returns an int, and every one declares RemoteException, which a
 * Proxy call raises when the Binder call to the other process fails. A holder of this interface
 * cannot tell from the type whether it is calling a local implementation or a Proxy, so callers
 * should be ready for RemoteException either way.
 */
public interface ITsmService extends android.os.IInterface {

    /**
     * Service-side base class: an implementation subclasses Stub and supplies the abstract
     * methods. Incoming transactions then arrive at onTransact, which uses the TRANSACTION_ code
     * to pick the method, rebuilds its arguments from the Parcel and invokes it on this same
     * object.
     */
    public static abstract class Stub extends android.os.Binder implements com.unionpay.tsmservice.ITsmService {
        /**
         * The codes run from 1 through 48 with no gap and no repeat, one per interface method; 1
         * is the value of IBinder.FIRST_CALL_TRANSACTION, the lowest code Binder leaves to user
         * interfaces. Proxy passes these numbers to transact as literals, so changing a constant
         * here also means changing the matching literal in Proxy, or a call lands in a different
         * case of onTransact.
         */
        static final int TRANSACTION_activateUniteCard = 25;
        static final int TRANSACTION_applyAppDownload = 15;
        static final int TRANSACTION_cancelOperation = 7;
        static final int TRANSACTION_cancelOperationById = 35;
        static final int TRANSACTION_checkBin = 3;
        static final int TRANSACTION_clearCallbacks = 32;
        static final int TRANSACTION_deleteApp = 18;
        static final int TRANSACTION_deleteUniteApp = 19;
        static final int TRANSACTION_downloadApp = 16;
        static final int TRANSACTION_downloadUniteApp = 17;
        static final int TRANSACTION_encryptData = 6;
        static final int TRANSACTION_exchangeBleKey = 37;
        static final int TRANSACTION_exchangeKey = 5;
        static final int TRANSACTION_executeCommand = 47;
        static final int TRANSACTION_getAccountBalance = 29;
        static final int TRANSACTION_getAccountInfo = 28;
        static final int TRANSACTION_getActiveCode = 24;
        static final int TRANSACTION_getAppDetail = 13;
        static final int TRANSACTION_getAppList = 10;
        static final int TRANSACTION_getAppStatus = 12;
        static final int TRANSACTION_getAssociatedApp = 8;
        static final int TRANSACTION_getDeviceInfo = 9;
        static final int TRANSACTION_getEncryptData = 44;
        static final int TRANSACTION_getSmsAuthCode = 23;
        static final int TRANSACTION_getState = 46;
        static final int TRANSACTION_getTransElements = 14;
        static final int TRANSACTION_getTransRecord = 27;
        static final int TRANSACTION_getUniteAppList = 11;
        static final int TRANSACTION_getVersionCode = 45;
        /**
         * init owns code 1, the first user code; Proxy.init passes that same literal 1 to
         * transact.
         */
        static final int TRANSACTION_init = 1;
        static final int TRANSACTION_lockApp = 21;
        static final int TRANSACTION_openCardApplyActivity = 38;
        static final int TRANSACTION_openCardDetailActivity = 39;
        static final int TRANSACTION_openUniteCardApplyActivity = 40;
        static final int TRANSACTION_openUniteCardApplyActivityWithRiskInfo = 48;
        static final int TRANSACTION_queryApp = 31;
        static final int TRANSACTION_queryAppLicense = 36;
        static final int TRANSACTION_queryApps = 30;
        static final int TRANSACTION_queryCardInfo = 33;
        static final int TRANSACTION_registerCallback = 2;
        /**
         * release, code 41, is the only code whose reply carries just the exception header and no
         * int result.
         */
        static final int TRANSACTION_release = 41;
        static final int TRANSACTION_sendApdu = 34;
        static final int TRANSACTION_showSafetyKeyboard = 43;
        static final int TRANSACTION_showSafetyKeyboardWithCallback = 42;
        static final int TRANSACTION_topUpECash = 26;
        static final int TRANSACTION_unlockApp = 22;
        static final int TRANSACTION_unregisterCallback = 4;
        static final int TRANSACTION_updateAppData = 20;

        /**
         * Runs in the caller's process and turns each interface call into one synchronous transact
         * on the remote binder. Its only state is that binder, and each call obtains its own pair
         * of Parcels, so calls never share a buffer.
         */
        private static class Proxy implements com.unionpay.tsmservice.ITsmService {
            /**
             * The binder every transaction is sent through; it is set once by the constructor and
             * never reassigned.
             */
            private android.os.IBinder mRemote;

            /**
             * Within this file only Stub.asInterface builds a Proxy, and only for a non-null
             * binder that did not resolve to a local ITsmService.
             */
            Proxy(android.os.IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the wrapped remote binder, so handing this Proxy to another Parcel sends the
             * original service binder rather than a new object.
             */
            @Override
            public android.os.IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends the caller's version int under code 45 and returns the service's int answer.
             * The reply holds the exception header first and the int second, which is why
             * readException runs before readInt.
             */
            @Override
            public int getVersionCode(int version) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The descriptor written here is what Stub.onTransact checks with
                    // enforceInterface; a different string makes the service side throw
                    // SecurityException before any argument is read.
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    data.writeInt(version);
                    // Flags 0 makes this a two-way blocking call: transact returns only after the
                    // service's onTransact has finished and filled reply.
                    this.mRemote.transact(45, data, reply, 0);
                    // Rethrows an exception the service wrote in place of a result; on success it
                    // only consumes the header that writeNoException put there.
                    reply.readException();
                    int i = reply.readInt();
                    return i;
                } finally {
                    // The finally block returns both Parcels to the pool even when transact or
                    // readException throws; neither may be used after recycle.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the callback's binder under code 2 and returns the service's int. The
             * Stub side turns the binder back into a TsmCallback with TsmCallback.Stub.asInterface
             * before calling registerCallback.
             */
            @Override
            public int registerCallback(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    // writeStrongBinder sends a reference to the callback's binder, which the
                    // service can use to call back into this process; the callback object itself
                    // stays here.
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 20, three slots after the token: request, completion callback, progress
             * callback. Example with params present, callback null and progressCallback present:
             * data holds the token, int 1, the request's own fields, a null binder and then the
             * progress binder, and onTransact reads them back in exactly that order.
             */
            @Override
            public int updateAppData(com.unionpay.tsmservice.request.AppDataUpdateRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException {
                android.os.IBinder progressBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    // The leading int is a presence flag: 1 means the request's writeToParcel
                    // output follows, and 0 means nothing follows and the service side passes
                    // null. Without the flag the reader could not tell a missing request from one
                    // whose fields start here.
                    if (params != null) {
                        data.writeInt(1);
                        // The request class chooses its own field layout in writeToParcel, and its
                        // CREATOR on the Stub side must read those fields back in the same order;
                        // flags 0 asks for no special handling.
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    // The progress binder slot is written even when it is null, so the number of
                    // slots on the wire stays fixed and the Stub's second readStrongBinder still
                    // finds it.
                    if (progressCallback != null) {
                        progressBinder = progressCallback.asBinder();
                    }
                    data.writeStrongBinder(progressBinder);
                    this.mRemote.transact(20, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same three-slot layout as updateAppData but under code 18 and with an
             * AppDeleteRequestParams; the Stub rebuilds the request through
             * AppDeleteRequestParams.CREATOR and reads the callback binder before the progress
             * binder.
             */
            @Override
            public int deleteApp(com.unionpay.tsmservice.request.AppDeleteRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException {
                android.os.IBinder progressBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    if (progressCallback != null) {
                        progressBinder = progressCallback.asBinder();
                    }
                    data.writeStrongBinder(progressBinder);
                    this.mRemote.transact(18, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 15 with two slots: presence flag plus request, then one callback binder. Unlike
             * downloadApp it carries no progress binder, so the Stub reads exactly one binder
             * after the request.
             */
            @Override
            public int applyAppDownload(com.unionpay.tsmservice.request.AppDownloadApplyRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(15, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 16 with request, callback and progress binder. Binders are matched only by
             * position, so swapping the two writeStrongBinder calls would hand each binder to the
             * wrong asInterface call on the Stub side.
             */
            @Override
            public int downloadApp(com.unionpay.tsmservice.request.AppDownloadRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException {
                android.os.IBinder progressBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    if (progressCallback != null) {
                        progressBinder = progressCallback.asBinder();
                    }
                    data.writeStrongBinder(progressBinder);
                    this.mRemote.transact(16, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 21: request plus one callback binder. The int returned is whatever the
             * service's lockApp returned; Proxy adds nothing to it.
             */
            @Override
            public int lockApp(com.unionpay.tsmservice.request.AppLockRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(21, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 22, adjacent to lockApp's 21 but with its own request type, so the Stub must
             * rebuild it with AppUnlockRequestParams.CREATOR rather than the lock one.
             */
            @Override
            public int unlockApp(com.unionpay.tsmservice.request.AppUnlockRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(22, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 37: a BleKeyExchangeRequestParams behind its presence flag, then the callback
             * binder, and one int back.
             */
            @Override
            public int exchangeBleKey(com.unionpay.tsmservice.request.BleKeyExchangeRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(37, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 3: presence flag and CheckBinRequestParams, then the callback binder; a null
             * request still sends the flag 0 and the binder slot.
             */
            @Override
            public int checkBin(com.unionpay.tsmservice.request.CheckBinRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 26: ECashTopUpRequestParams behind the presence flag, then one callback binder;
             * the reply carries one int after the exception header.
             */
            @Override
            public int topUpECash(com.unionpay.tsmservice.request.ECashTopUpRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(26, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 6: request plus callback, the same two-slot layout as exchangeKey under code 5
             * but with an EncryptDataRequestParams.
             */
            @Override
            public int encryptData(com.unionpay.tsmservice.request.EncryptDataRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 5: ExchangeKeyRequestParams behind its flag, then the callback binder. The
             * service reads the request before the binder, so the writes must stay in this order.
             */
            @Override
            public int exchangeKey(com.unionpay.tsmservice.request.ExchangeKeyRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 47 with the three-slot layout: request, completion callback, progress callback;
             * it is the only three-slot call that carries an ExecuteCmdRequestParams.
             */
            @Override
            public int executeCommand(com.unionpay.tsmservice.request.ExecuteCmdRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException {
                android.os.IBinder progressBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    if (progressCallback != null) {
                        progressBinder = progressCallback.asBinder();
                    }
                    data.writeStrongBinder(progressBinder);
                    this.mRemote.transact(47, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 29: GetAccountBalanceRequestParams behind its flag, then one callback binder,
             * and one int back.
             */
            @Override
            public int getAccountBalance(com.unionpay.tsmservice.request.GetAccountBalanceRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(29, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 28, one below getAccountBalance: GetAccountInfoRequestParams and a callback
             * binder.
             */
            @Override
            public int getAccountInfo(com.unionpay.tsmservice.request.GetAccountInfoRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(28, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 24: GetActiveCodeRequestParams behind its flag plus one callback binder; a
             * failure on the service side surfaces here through readException rather than as a
             * return value.
             */
            @Override
            public int getActiveCode(com.unionpay.tsmservice.request.GetActiveCodeRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(24, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 13: GetAppDetailRequestParams and one callback binder, unpacked on the Stub
             * side by GetAppDetailRequestParams.CREATOR.
             */
            @Override
            public int getAppDetail(com.unionpay.tsmservice.request.GetAppDetailRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(13, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 10: GetAppListRequestParams and the callback binder; getUniteAppList uses the
             * next code, 11, with its own request type.
             */
            @Override
            public int getAppList(com.unionpay.tsmservice.request.GetAppListRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 12: GetAppStatusRequestParams behind the presence flag, then the callback
             * binder.
             */
            @Override
            public int getAppStatus(com.unionpay.tsmservice.request.GetAppStatusRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 8: GetAssociatedAppRequestParams and one callback binder, read back in that
             * order by onTransact.
             */
            @Override
            public int getAssociatedApp(com.unionpay.tsmservice.request.GetAssociatedAppRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 44: GetEncryptDataRequestParams behind its flag, then one callback binder; its
             * layout is separate from encryptData's code 6.
             */
            @Override
            public int getEncryptData(com.unionpay.tsmservice.request.GetEncryptDataRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(44, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 23: GetSMSAuthCodeRequestParams and one callback binder; the method name's
             * casing differs from the request class but the wire layout is the plain two-slot one.
             */
            @Override
            public int getSmsAuthCode(com.unionpay.tsmservice.request.GetSMSAuthCodeRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(23, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 14: GetTransElementsRequestParams behind its flag plus the callback binder.
             */
            @Override
            public int getTransElements(com.unionpay.tsmservice.request.GetTransElementsRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(14, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 27: GetTransRecordRequestParams and one callback binder, with one int returned.
             */
            @Override
            public int getTransRecord(com.unionpay.tsmservice.request.GetTransRecordRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(27, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 11: GetUniteAppListRequestParams behind its flag, then one callback binder.
             */
            @Override
            public int getUniteAppList(com.unionpay.tsmservice.request.GetUniteAppListRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 1: InitRequestParams behind its flag, then the callback binder. As with every
             * Proxy call, a null request still produces a well-formed parcel, the flag 0 followed
             * directly by the binder slot.
             */
            @Override
            public int init(com.unionpay.tsmservice.request.InitRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 38 with two binders after the request, activity callback first and TsmCallback
             * second, matching the argument order of openCardApplyActivity; onTransact reads them
             * in that same order.
             */
            @Override
            public int openCardApplyActivity(com.unionpay.tsmservice.request.OpenCardApplyActivityRequestParams params, com.unionpay.tsmservice.IActivityCallback activityCallback, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The activity callback is written before the TsmCallback; the Stub passes the
                    // first binder to IActivityCallback.Stub.asInterface and the second to
                    // TsmCallback.Stub.asInterface.
                    android.os.IBinder activityBinder = activityCallback != null ? activityCallback.asBinder() : null;
                    data.writeStrongBinder(activityBinder);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(38, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 39: request plus a single IActivityCallback binder and no TsmCallback, so the
             * Stub reads only one binder after the request.
             */
            @Override
            public int openCardDetailActivity(com.unionpay.tsmservice.request.OpenCardDetailActivityRequestParams params, com.unionpay.tsmservice.IActivityCallback activityCallback) throws android.os.RemoteException {
                android.os.IBinder activityBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (activityCallback != null) {
                        activityBinder = activityCallback.asBinder();
                    }
                    data.writeStrongBinder(activityBinder);
                    this.mRemote.transact(39, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 40: same layout as openCardApplyActivity (request, activity binder, callback
             * binder) but with an OpenUniteCardApplyActivityRequestParams.
             */
            @Override
            public int openUniteCardApplyActivity(com.unionpay.tsmservice.request.OpenUniteCardApplyActivityRequestParams params, com.unionpay.tsmservice.IActivityCallback activityCallback, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    android.os.IBinder activityBinder = activityCallback != null ? activityCallback.asBinder() : null;
                    data.writeStrongBinder(activityBinder);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(40, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 48, the highest in use: OpenUniteCardApplyActivityWithRiskInfoRequestParams,
             * then the activity binder, then the callback binder.
             */
            @Override
            public int openUniteCardApplyActivityWithRiskInfo(com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams params, com.unionpay.tsmservice.IActivityCallback activityCallback, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    android.os.IBinder activityBinder = activityCallback != null ? activityCallback.asBinder() : null;
                    data.writeStrongBinder(activityBinder);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(48, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 43 carries only the request behind its flag and no binder at all, so the reply
             * int is the only thing the caller gets back from this call.
             */
            @Override
            public int showSafetyKeyboard(com.unionpay.tsmservice.request.SafetyKeyboardRequestParams params) throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.mRemote.transact(43, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 42 with four slots after the token: request, the plain int type, the keyboard
             * callback binder and the activity callback binder. For example, with params null and
             * type 2, data holds the token, 0, 2 and then the two binders, and onTransact reads
             * the type with readInt right after the presence flag.
             */
            @Override
            public int showSafetyKeyboardWithCallback(com.unionpay.tsmservice.request.SafetyKeyboardRequestParams params, int type, com.unionpay.tsmservice.SafetyKeyboardCallback keyboardCallback, com.unionpay.tsmservice.IActivityCallback activityCallback) throws android.os.RemoteException {
                android.os.IBinder activityBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // type goes after the request and before the binders; the Stub reads it as the
                    // second argument, so moving this write would shift every later read.
                    data.writeInt(type);
                    android.os.IBinder keyboardBinder = keyboardCallback != null ? keyboardCallback.asBinder() : null;
                    data.writeStrongBinder(keyboardBinder);
                    if (activityCallback != null) {
                        activityBinder = activityCallback.asBinder();
                    }
                    data.writeStrongBinder(activityBinder);
                    this.mRemote.transact(42, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 34: SendApduRequestParams behind its flag, then one callback binder, and one
             * int back.
             */
            @Override
            public int sendApdu(com.unionpay.tsmservice.request.SendApduRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(34, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 19 with the three-slot layout: UniteAppDeleteRequestParams, completion
             * callback, progress callback.
             */
            @Override
            public int deleteUniteApp(com.unionpay.tsmservice.request.UniteAppDeleteRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException {
                android.os.IBinder progressBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    if (progressCallback != null) {
                        progressBinder = progressCallback.asBinder();
                    }
                    data.writeStrongBinder(progressBinder);
                    this.mRemote.transact(19, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 17 with request, callback and progress binder; it sits between downloadApp (16)
             * and deleteApp (18) in the code numbering.
             */
            @Override
            public int downloadUniteApp(com.unionpay.tsmservice.request.UniteAppDownloadRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException {
                android.os.IBinder progressBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    if (progressCallback != null) {
                        progressBinder = progressCallback.asBinder();
                    }
                    data.writeStrongBinder(progressBinder);
                    this.mRemote.transact(17, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 25: UniteCardActiveRequestParams behind its flag, then one callback binder.
             */
            @Override
            public int activateUniteCard(com.unionpay.tsmservice.request.UniteCardActiveRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(25, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 31: the id goes as a plain string, with no presence flag, followed by the
             * callback binder; a null id is sent as Parcel's null string and read back as null.
             */
            @Override
            public int queryApp(java.lang.String id, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    // writeString carries its own null marker, which is why string arguments need
                    // no separate presence flag.
                    data.writeString(id);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(31, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 30: the ids array goes first, then the callback binder. writeStringArray writes
             * a length followed by each string, and the Stub's createStringArray builds a new
             * array from them, so the service never holds the caller's array.
             */
            @Override
            public int queryApps(java.lang.String[] ids, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    // An empty array arrives as an empty array, and a null array as null, because
                    // Parcel records the length, or its null marker, ahead of the elements.
                    data.writeStringArray(ids);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(30, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 41 sends only the token and expects no result; readException still runs so that
             * an exception thrown by the service's release reaches the caller.
             */
            @Override
            public void release() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    this.mRemote.transact(41, data, reply, 0);
                    // Only the exception header is read, since the Stub writes nothing after
                    // writeNoException for this code.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 46 sends only the token and returns the single int the service's getState
             * produced.
             */
            @Override
            public int getState() throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    this.mRemote.transact(46, data, reply, 0);
                    reply.readException();
                    int i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 4: sends just the callback binder. Because Binder hands the service the same
             * proxy object for the same remote binder, the service can match it against the one
             * sent earlier through registerCallback.
             */
            @Override
            public int unregisterCallback(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 33: a plain string id, then one callback binder, the same layout as queryApp
             * under a different code.
             */
            @Override
            public int queryCardInfo(java.lang.String id, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    data.writeString(id);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(33, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 7: the only argument is the callback binder, so the parcel holds the token and
             * one binder.
             */
            @Override
            public int cancelOperation(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 35: a string id, then a callback binder; unlike cancelOperation it names the
             * operation by string.
             */
            @Override
            public int cancelOperationById(java.lang.String id, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    data.writeString(id);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(35, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 9: token plus one callback binder and no request object.
             */
            @Override
            public int getDeviceInfo(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 36: string id followed by the callback binder, read back by onTransact with
             * readString and then readStrongBinder.
             */
            @Override
            public int queryAppLicense(java.lang.String id, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                android.os.IBinder callbackBinder = null;
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    data.writeString(id);
                    if (callback != null) {
                        callbackBinder = callback.asBinder();
                    }
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(36, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 32: token plus one callback binder, and one int back.
             */
            @Override
            public int clearCallbacks(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException {
                int i;
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.unionpay.tsmservice.ITsmService");
                    android.os.IBinder callbackBinder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(callbackBinder);
                    this.mRemote.transact(32, data, reply, 0);
                    reply.readException();
                    i = reply.readInt();
                    return i;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Turns a raw binder into an ITsmService. A null binder gives null. If queryLocalInterface
         * finds an ITsmService registered under this descriptor in the same process, that object
         * is returned and calls become plain Java calls with no Parcel. Otherwise the binder is
         * wrapped in a new Proxy; a binder from another process, for example, yields null from
         * queryLocalInterface and so a Proxy.
         */
        public static com.unionpay.tsmservice.ITsmService asInterface(android.os.IBinder binder) {
            com.unionpay.tsmservice.ITsmService service = null;
            if (binder != null) {
                android.os.IInterface iin = binder.queryLocalInterface("com.unionpay.tsmservice.ITsmService");
                // The instanceof test guards the cast: an object registered under the same
                // descriptor but of another type gets a Proxy instead of causing a
                // ClassCastException.
                if (iin == null || !(iin instanceof ITsmService)) {
                    service = new Proxy(binder);
                } else {
                    service = (ITsmService) iin;
                }
            }
            return service;
        }

        /**
         * Handles one incoming call: the switch picks a case by code, checks the token, unpacks
         * the arguments in Proxy's write order, calls the abstract method on this object and
         * writes the no-exception header plus any int result into reply. Once a case is chosen,
         * the code parameter is reused to hold the method's int result; the switch has already
         * branched on it, and nothing later reads it as a transaction code.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // These locals start null and are only read, never assigned. Each case that unpacks a
            // request passes its local as the argument when the presence flag is 0.
            InitRequestParams initRequestParams = null;
            // Stays true for every case handled here; only the default branch replaces it, with
            // Binder's own answer.
            boolean result = true;
            CheckBinRequestParams checkBinRequestParams = null;
            ExchangeKeyRequestParams exchangeKeyRequestParams = null;
            EncryptDataRequestParams encryptDataRequestParams = null;
            GetAssociatedAppRequestParams getAssociatedAppRequestParams = null;
            GetAppListRequestParams getAppListRequestParams = null;
            GetUniteAppListRequestParams getUniteAppListRequestParams = null;
            GetAppStatusRequestParams getAppStatusRequestParams = null;
            GetAppDetailRequestParams getAppDetailRequestParams = null;
            GetTransElementsRequestParams getTransElementsRequestParams = null;
            AppDownloadApplyRequestParams appDownloadApplyRequestParams = null;
            AppDownloadRequestParams appDownloadRequestParams = null;
            UniteAppDownloadRequestParams uniteAppDownloadRequestParams = null;
            AppDeleteRequestParams appDeleteRequestParams = null;
            UniteAppDeleteRequestParams uniteAppDeleteRequestParams = null;
            AppDataUpdateRequestParams appDataUpdateRequestParams = null;
            AppLockRequestParams appLockRequestParams = null;
            AppUnlockRequestParams appUnlockRequestParams = null;
            GetSMSAuthCodeRequestParams getSMSAuthCodeRequestParams = null;
            GetActiveCodeRequestParams getActiveCodeRequestParams = null;
            UniteCardActiveRequestParams uniteCardActiveRequestParams = null;
            ECashTopUpRequestParams eCashTopUpRequestParams = null;
            GetTransRecordRequestParams getTransRecordRequestParams = null;
            GetAccountInfoRequestParams getAccountInfoRequestParams = null;
            GetAccountBalanceRequestParams getAccountBalanceRequestParams = null;
            SendApduRequestParams sendApduRequestParams = null;
            BleKeyExchangeRequestParams bleKeyExchangeRequestParams = null;
            OpenCardApplyActivityRequestParams openCardApplyActivityRequestParams = null;
            OpenCardDetailActivityRequestParams openCardDetailActivityRequestParams = null;
            OpenUniteCardApplyActivityRequestParams openUniteCardApplyActivityRequestParams = null;
            GetEncryptDataRequestParams getEncryptDataRequestParams = null;
            ExecuteCmdRequestParams executeCmdRequestParams = null;
            OpenUniteCardApplyActivityWithRiskInfoRequestParams openUniteCardApplyActivityWithRiskInfoRequestParams = null;
            SafetyKeyboardRequestParams safetyKeyboardRequestParams = null;
            switch (code) {
                default:
                    // Codes not listed below go to Binder.onTransact, and its boolean is returned
                    // unchanged so Binder can report an unhandled code to the caller.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                // Reads the single int Proxy wrote after the token and passes it straight to
                // getVersionCode.
                case TRANSACTION_getVersionCode:
                    // enforceInterface throws SecurityException when the token at the front of
                    // data is not this descriptor, so a parcel built for another interface never
                    // reaches the argument reads below.
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = getVersionCode(data.readInt());
                    // writeNoException must come before the result int, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Mirrors Proxy.init: a nonzero flag makes InitRequestParams.CREATOR build a new
                // request from the fields that follow, and a zero flag passes null. The callback
                // binder is read only after the request, matching its position on the wire.
                case TRANSACTION_init:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    InitRequestParams initParams;
                    // Any nonzero value counts as present, although Proxy only ever writes 1 or 0.
                    if (data.readInt() != 0) {
                        initParams = InitRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        initParams = initRequestParams;
                    }
                    // TsmCallback.Stub.asInterface turns the received binder into an interface the
                    // implementation can call back through.
                    code = init(initParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // The parcel holds nothing after the token but one binder, so a single
                // readStrongBinder consumes the whole request.
                case TRANSACTION_registerCallback:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = registerCallback(TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Reads the flag, rebuilds a CheckBinRequestParams when it is nonzero, then reads
                // the callback binder.
                case TRANSACTION_checkBin:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    CheckBinRequestParams checkBinParams;
                    if (data.readInt() != 0) {
                        checkBinParams = CheckBinRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        checkBinParams = checkBinRequestParams;
                    }
                    code = checkBin(checkBinParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Same single-binder layout as registerCallback but under code 4; the
                // implementation receives the callback rebuilt from that binder.
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = unregisterCallback(TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // ExchangeKeyRequestParams is rebuilt only when the flag is nonzero; its CREATOR
                // must consume exactly the fields the Proxy's writeToParcel wrote, or the
                // following readStrongBinder would start in the wrong place.
                case TRANSACTION_exchangeKey:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    ExchangeKeyRequestParams exchangeKeyParams;
                    if (data.readInt() != 0) {
                        exchangeKeyParams = ExchangeKeyRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        exchangeKeyParams = exchangeKeyRequestParams;
                    }
                    code = exchangeKey(exchangeKeyParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional EncryptDataRequestParams, then callback binder, mirroring
                // Proxy.encryptData.
                case TRANSACTION_encryptData:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    EncryptDataRequestParams encryptDataParams;
                    if (data.readInt() != 0) {
                        encryptDataParams = EncryptDataRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        encryptDataParams = encryptDataRequestParams;
                    }
                    code = encryptData(encryptDataParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Token plus one binder; the result of cancelOperation is written back as the
                // reply int.
                case TRANSACTION_cancelOperation:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = cancelOperation(TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Rebuilds a GetAssociatedAppRequestParams when the flag is nonzero, otherwise
                // passes null, then reads the callback.
                case TRANSACTION_getAssociatedApp:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetAssociatedAppRequestParams associatedAppParams;
                    if (data.readInt() != 0) {
                        associatedAppParams = GetAssociatedAppRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        associatedAppParams = getAssociatedAppRequestParams;
                    }
                    code = getAssociatedApp(associatedAppParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Only a callback binder follows the token; getDeviceInfo's int becomes the reply.
                case TRANSACTION_getDeviceInfo:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = getDeviceInfo(TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional GetAppListRequestParams, then the callback binder.
                case TRANSACTION_getAppList:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetAppListRequestParams appListParams;
                    if (data.readInt() != 0) {
                        appListParams = GetAppListRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        appListParams = getAppListRequestParams;
                    }
                    code = getAppList(appListParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Same pattern with GetUniteAppListRequestParams under code 11.
                case TRANSACTION_getUniteAppList:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetUniteAppListRequestParams uniteAppListParams;
                    if (data.readInt() != 0) {
                        uniteAppListParams = GetUniteAppListRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        uniteAppListParams = getUniteAppListRequestParams;
                    }
                    code = getUniteAppList(uniteAppListParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Rebuilds GetAppStatusRequestParams when present, then reads one callback binder.
                case TRANSACTION_getAppStatus:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetAppStatusRequestParams appStatusParams;
                    if (data.readInt() != 0) {
                        appStatusParams = GetAppStatusRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        appStatusParams = getAppStatusRequestParams;
                    }
                    code = getAppStatus(appStatusParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional GetAppDetailRequestParams, callback binder, then the int result.
                case TRANSACTION_getAppDetail:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetAppDetailRequestParams appDetailParams;
                    if (data.readInt() != 0) {
                        appDetailParams = GetAppDetailRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        appDetailParams = getAppDetailRequestParams;
                    }
                    code = getAppDetail(appDetailParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Rebuilds GetTransElementsRequestParams when present and reads the callback
                // binder after it.
                case TRANSACTION_getTransElements:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetTransElementsRequestParams transElementsParams;
                    if (data.readInt() != 0) {
                        transElementsParams = GetTransElementsRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        transElementsParams = getTransElementsRequestParams;
                    }
                    code = getTransElements(transElementsParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Two-slot unpack for applyAppDownload: an optional AppDownloadApplyRequestParams,
                // then one callback binder and no progress binder.
                case TRANSACTION_applyAppDownload:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    AppDownloadApplyRequestParams downloadApplyParams;
                    if (data.readInt() != 0) {
                        downloadApplyParams = AppDownloadApplyRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        downloadApplyParams = appDownloadApplyRequestParams;
                    }
                    code = applyAppDownload(downloadApplyParams, TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Three-slot unpack: optional AppDownloadRequestParams, then the completion
                // binder, then the progress binder.
                case TRANSACTION_downloadApp:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    AppDownloadRequestParams downloadParams;
                    if (data.readInt() != 0) {
                        downloadParams = AppDownloadRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        downloadParams = appDownloadRequestParams;
                    }
                    // Both readStrongBinder calls sit inside the argument list, and Java evaluates
                    // arguments left to right, so the first binder read becomes the TsmCallback
                    // and the second the TsmProgressCallback, matching Proxy's write order.
                    code = downloadApp(downloadParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmProgressCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Same three-slot unpack as downloadApp, with UniteAppDownloadRequestParams under
                // code 17.
                case TRANSACTION_downloadUniteApp:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    UniteAppDownloadRequestParams uniteDownloadParams;
                    if (data.readInt() != 0) {
                        uniteDownloadParams = UniteAppDownloadRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        uniteDownloadParams = uniteAppDownloadRequestParams;
                    }
                    code = downloadUniteApp(uniteDownloadParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmProgressCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Optional AppDeleteRequestParams, then completion and progress binders read left
                // to right in the call.
                case TRANSACTION_deleteApp:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    AppDeleteRequestParams deleteParams;
                    if (data.readInt() != 0) {
                        deleteParams = AppDeleteRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        deleteParams = appDeleteRequestParams;
                    }
                    code = deleteApp(deleteParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmProgressCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Optional UniteAppDeleteRequestParams, then the two binders in
                // callback-then-progress order.
                case TRANSACTION_deleteUniteApp:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    UniteAppDeleteRequestParams uniteDeleteParams;
                    if (data.readInt() != 0) {
                        uniteDeleteParams = UniteAppDeleteRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        uniteDeleteParams = uniteAppDeleteRequestParams;
                    }
                    code = deleteUniteApp(uniteDeleteParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmProgressCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Optional AppDataUpdateRequestParams followed by the completion and progress
                // binders.
                case TRANSACTION_updateAppData:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    AppDataUpdateRequestParams dataUpdateParams;
                    if (data.readInt() != 0) {
                        dataUpdateParams = AppDataUpdateRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        dataUpdateParams = appDataUpdateRequestParams;
                    }
                    code = updateAppData(dataUpdateParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmProgressCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Optional AppLockRequestParams, then one callback binder.
                case TRANSACTION_lockApp:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    AppLockRequestParams lockParams;
                    if (data.readInt() != 0) {
                        lockParams = AppLockRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        lockParams = appLockRequestParams;
                    }
                    code = lockApp(lockParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Optional AppUnlockRequestParams, then one callback binder; the request type
                // differs from lockApp's, so each case uses its own CREATOR.
                case TRANSACTION_unlockApp:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    AppUnlockRequestParams unlockParams;
                    if (data.readInt() != 0) {
                        unlockParams = AppUnlockRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        unlockParams = appUnlockRequestParams;
                    }
                    code = unlockApp(unlockParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional GetSMSAuthCodeRequestParams, callback binder.
                case TRANSACTION_getSmsAuthCode:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetSMSAuthCodeRequestParams smsAuthCodeParams;
                    if (data.readInt() != 0) {
                        smsAuthCodeParams = GetSMSAuthCodeRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        smsAuthCodeParams = getSMSAuthCodeRequestParams;
                    }
                    code = getSmsAuthCode(smsAuthCodeParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional GetActiveCodeRequestParams, callback binder.
                case TRANSACTION_getActiveCode:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetActiveCodeRequestParams activeCodeParams;
                    if (data.readInt() != 0) {
                        activeCodeParams = GetActiveCodeRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        activeCodeParams = getActiveCodeRequestParams;
                    }
                    code = getActiveCode(activeCodeParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional UniteCardActiveRequestParams, callback binder, then
                // activateUniteCard's int.
                case TRANSACTION_activateUniteCard:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    UniteCardActiveRequestParams cardActiveParams;
                    if (data.readInt() != 0) {
                        cardActiveParams = UniteCardActiveRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        cardActiveParams = uniteCardActiveRequestParams;
                    }
                    code = activateUniteCard(cardActiveParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Rebuilds ECashTopUpRequestParams when present and reads the callback after it.
                case TRANSACTION_topUpECash:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    ECashTopUpRequestParams topUpParams;
                    if (data.readInt() != 0) {
                        topUpParams = ECashTopUpRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        topUpParams = eCashTopUpRequestParams;
                    }
                    code = topUpECash(topUpParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional GetTransRecordRequestParams, callback binder.
                case TRANSACTION_getTransRecord:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetTransRecordRequestParams transRecordParams;
                    if (data.readInt() != 0) {
                        transRecordParams = GetTransRecordRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        transRecordParams = getTransRecordRequestParams;
                    }
                    code = getTransRecord(transRecordParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional GetAccountInfoRequestParams, callback binder.
                case TRANSACTION_getAccountInfo:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetAccountInfoRequestParams accountInfoParams;
                    if (data.readInt() != 0) {
                        accountInfoParams = GetAccountInfoRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        accountInfoParams = getAccountInfoRequestParams;
                    }
                    code = getAccountInfo(accountInfoParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional GetAccountBalanceRequestParams, callback binder.
                case TRANSACTION_getAccountBalance:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetAccountBalanceRequestParams accountBalanceParams;
                    if (data.readInt() != 0) {
                        accountBalanceParams = GetAccountBalanceRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        accountBalanceParams = getAccountBalanceRequestParams;
                    }
                    code = getAccountBalance(accountBalanceParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // createStringArray reads the length-prefixed array Proxy wrote with
                // writeStringArray; it runs before the binder read because it is the first
                // argument.
                case TRANSACTION_queryApps:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = queryApps(data.createStringArray(), com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // readString takes the id, which may be null, and readStrongBinder takes the
                // callback, in argument order.
                case TRANSACTION_queryApp:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = queryApp(data.readString(), com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Only a callback binder follows the token.
                case TRANSACTION_clearCallbacks:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = clearCallbacks(com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // String id, then callback binder, read left to right.
                case TRANSACTION_queryCardInfo:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = queryCardInfo(data.readString(), com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional SendApduRequestParams, then callback binder.
                case TRANSACTION_sendApdu:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    SendApduRequestParams sendApduParams;
                    if (data.readInt() != 0) {
                        sendApduParams = SendApduRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        sendApduParams = sendApduRequestParams;
                    }
                    code = sendApdu(sendApduParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Reads the string id before the callback binder, matching
                // Proxy.cancelOperationById.
                case TRANSACTION_cancelOperationById:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = cancelOperationById(data.readString(), com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // String id and then callback binder, passed to queryAppLicense.
                case TRANSACTION_queryAppLicense:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = queryAppLicense(data.readString(), com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional BleKeyExchangeRequestParams, then callback binder.
                case TRANSACTION_exchangeBleKey:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    BleKeyExchangeRequestParams bleKeyParams;
                    if (data.readInt() != 0) {
                        bleKeyParams = BleKeyExchangeRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        bleKeyParams = bleKeyExchangeRequestParams;
                    }
                    code = exchangeBleKey(bleKeyParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // After the request, the first binder becomes the IActivityCallback and the second
                // the TsmCallback, matching Proxy's write order for code 38.
                case TRANSACTION_openCardApplyActivity:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    OpenCardApplyActivityRequestParams cardApplyParams;
                    if (data.readInt() != 0) {
                        cardApplyParams = OpenCardApplyActivityRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        cardApplyParams = openCardApplyActivityRequestParams;
                    }
                    code = openCardApplyActivity(cardApplyParams, com.unionpay.tsmservice.IActivityCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // After the request, only one binder follows, and it is turned into an
                // IActivityCallback.
                case TRANSACTION_openCardDetailActivity:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    OpenCardDetailActivityRequestParams cardDetailParams;
                    if (data.readInt() != 0) {
                        cardDetailParams = OpenCardDetailActivityRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        cardDetailParams = openCardDetailActivityRequestParams;
                    }
                    code = openCardDetailActivity(cardDetailParams, com.unionpay.tsmservice.IActivityCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Same layout as openCardApplyActivity: request, activity binder, callback binder.
                case TRANSACTION_openUniteCardApplyActivity:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    OpenUniteCardApplyActivityRequestParams uniteCardApplyParams;
                    if (data.readInt() != 0) {
                        uniteCardApplyParams = OpenUniteCardApplyActivityRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        uniteCardApplyParams = openUniteCardApplyActivityRequestParams;
                    }
                    code = openUniteCardApplyActivity(uniteCardApplyParams, com.unionpay.tsmservice.IActivityCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Calls release and writes only the exception header, which is all Proxy.release
                // reads.
                case TRANSACTION_release:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    release();
                    reply.writeNoException();
                    break;
                // Arguments are read in four steps, left to right: the optional request, the type
                // int, the keyboard callback binder and the activity callback binder. For example,
                // a parcel carrying 0, 2 and two binders calls showSafetyKeyboardWithCallback with
                // null, 2 and the two rebuilt callbacks.
                case TRANSACTION_showSafetyKeyboardWithCallback:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    SafetyKeyboardRequestParams keyboardCallbackParams;
                    if (data.readInt() != 0) {
                        keyboardCallbackParams = SafetyKeyboardRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        keyboardCallbackParams = safetyKeyboardRequestParams;
                    }
                    // data.readInt() here reads the type, not a presence flag, because the flag
                    // was already consumed by the if statement above.
                    code = showSafetyKeyboardWithCallback(keyboardCallbackParams, data.readInt(), com.unionpay.tsmservice.SafetyKeyboardCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.IActivityCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Only the optional request follows the token; no binder is read.
                case TRANSACTION_showSafetyKeyboard:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    SafetyKeyboardRequestParams keyboardParams;
                    if (data.readInt() != 0) {
                        keyboardParams = SafetyKeyboardRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        keyboardParams = safetyKeyboardRequestParams;
                    }
                    code = showSafetyKeyboard(keyboardParams);
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Flag, optional GetEncryptDataRequestParams, then callback binder.
                case TRANSACTION_getEncryptData:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    GetEncryptDataRequestParams encryptedDataParams;
                    if (data.readInt() != 0) {
                        encryptedDataParams = GetEncryptDataRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        encryptedDataParams = getEncryptDataRequestParams;
                    }
                    code = getEncryptData(encryptedDataParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Nothing follows the token; getState's int is the whole reply after the exception
                // header.
                case TRANSACTION_getState:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    code = getState();
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Three-slot unpack for code 47: optional ExecuteCmdRequestParams, then completion
                // and progress binders.
                case TRANSACTION_executeCommand:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    ExecuteCmdRequestParams executeCmdParams;
                    if (data.readInt() != 0) {
                        executeCmdParams = ExecuteCmdRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        executeCmdParams = executeCmdRequestParams;
                    }
                    code = executeCommand(executeCmdParams, com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmProgressCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Optional request, then the activity binder, then the callback binder, for code
                // 48.
                case TRANSACTION_openUniteCardApplyActivityWithRiskInfo:
                    data.enforceInterface("com.unionpay.tsmservice.ITsmService");
                    OpenUniteCardApplyActivityWithRiskInfoRequestParams riskInfoParams;
                    if (data.readInt() != 0) {
                        riskInfoParams = OpenUniteCardApplyActivityWithRiskInfoRequestParams.CREATOR.createFromParcel(data);
                    } else {
                        riskInfoParams = openUniteCardApplyActivityWithRiskInfoRequestParams;
                    }
                    code = openUniteCardApplyActivityWithRiskInfo(riskInfoParams, com.unionpay.tsmservice.IActivityCallback.Stub.asInterface(data.readStrongBinder()), com.unionpay.tsmservice.TsmCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(code);
                    break;
                // Binder's reserved code for asking the interface name: the reply carries only the
                // descriptor string, with no token check and no exception header.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.unionpay.tsmservice.ITsmService");
                    break;
            }
            // true tells Binder the code was handled and the reply should go back to the caller.
            return result;
        }
    }

    /**
     * Reached through code 25; the request arrives rebuilt by
     * UniteCardActiveRequestParams.CREATOR, or null when the caller sent flag 0, and the int
     * returned goes back unchanged to the Proxy caller.
     */
    public abstract int activateUniteCard(com.unionpay.tsmservice.request.UniteCardActiveRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 15 with a request and one TsmCallback and no progress callback.
     */
    public abstract int applyAppDownload(com.unionpay.tsmservice.request.AppDownloadApplyRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 7 with only a TsmCallback; its int is written into the reply after the
     * exception header.
     */
    public abstract int cancelOperation(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 35; id is whatever string the caller sent, null included.
     */
    public abstract int cancelOperationById(java.lang.String id, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 3; params is null when the caller passed no request.
     */
    public abstract int checkBin(com.unionpay.tsmservice.request.CheckBinRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 32 with a single TsmCallback argument.
     */
    public abstract int clearCallbacks(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 18; the second and third arguments come from the first and second
     * binders on the wire, in that order.
     */
    public abstract int deleteApp(com.unionpay.tsmservice.request.AppDeleteRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException;

    /**
     * Reached through code 19 with request, completion callback and progress callback.
     */
    public abstract int deleteUniteApp(com.unionpay.tsmservice.request.UniteAppDeleteRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException;

    /**
     * Reached through code 16; the progress callback is the third argument and the last binder
     * read.
     */
    public abstract int downloadApp(com.unionpay.tsmservice.request.AppDownloadRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException;

    /**
     * Reached through code 17 with a UniteAppDownloadRequestParams and both callbacks.
     */
    public abstract int downloadUniteApp(com.unionpay.tsmservice.request.UniteAppDownloadRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException;

    /**
     * Reached through code 6 with request and callback.
     */
    public abstract int encryptData(com.unionpay.tsmservice.request.EncryptDataRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 37 with a BleKeyExchangeRequestParams and callback.
     */
    public abstract int exchangeBleKey(com.unionpay.tsmservice.request.BleKeyExchangeRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 5 with an ExchangeKeyRequestParams and callback.
     */
    public abstract int exchangeKey(com.unionpay.tsmservice.request.ExchangeKeyRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 47 with request, completion callback and progress callback.
     */
    public abstract int executeCommand(com.unionpay.tsmservice.request.ExecuteCmdRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException;

    /**
     * Reached through code 29; the int it returns is what Proxy.getAccountBalance hands to its
     * caller.
     */
    public abstract int getAccountBalance(com.unionpay.tsmservice.request.GetAccountBalanceRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 28 with request and callback.
     */
    public abstract int getAccountInfo(com.unionpay.tsmservice.request.GetAccountInfoRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 24 with request and callback.
     */
    public abstract int getActiveCode(com.unionpay.tsmservice.request.GetActiveCodeRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 13 with request and callback.
     */
    public abstract int getAppDetail(com.unionpay.tsmservice.request.GetAppDetailRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 10 with request and callback.
     */
    public abstract int getAppList(com.unionpay.tsmservice.request.GetAppListRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 12 with request and callback.
     */
    public abstract int getAppStatus(com.unionpay.tsmservice.request.GetAppStatusRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 8 with request and callback.
     */
    public abstract int getAssociatedApp(com.unionpay.tsmservice.request.GetAssociatedAppRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 9; it takes no request, only the callback.
     */
    public abstract int getDeviceInfo(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 44 with a GetEncryptDataRequestParams and callback.
     */
    public abstract int getEncryptData(com.unionpay.tsmservice.request.GetEncryptDataRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 23 with a GetSMSAuthCodeRequestParams and callback.
     */
    public abstract int getSmsAuthCode(com.unionpay.tsmservice.request.GetSMSAuthCodeRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 46; no arguments cross the wire, and the int is the only result.
     */
    public abstract int getState() throws android.os.RemoteException;

    /**
     * Reached through code 14 with request and callback.
     */
    public abstract int getTransElements(com.unionpay.tsmservice.request.GetTransElementsRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 27 with request and callback.
     */
    public abstract int getTransRecord(com.unionpay.tsmservice.request.GetTransRecordRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 11 with request and callback.
     */
    public abstract int getUniteAppList(com.unionpay.tsmservice.request.GetUniteAppListRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 45; version is the single int the caller sent.
     */
    public abstract int getVersionCode(int version) throws android.os.RemoteException;

    /**
     * Reached through code 1 with an InitRequestParams, possibly null, and a callback.
     */
    public abstract int init(com.unionpay.tsmservice.request.InitRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 21 with an AppLockRequestParams and callback.
     */
    public abstract int lockApp(com.unionpay.tsmservice.request.AppLockRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 38; the activity callback is read from the wire before the TsmCallback.
     */
    public abstract int openCardApplyActivity(com.unionpay.tsmservice.request.OpenCardApplyActivityRequestParams params, com.unionpay.tsmservice.IActivityCallback activityCallback, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 39 with a request and only an activity callback.
     */
    public abstract int openCardDetailActivity(com.unionpay.tsmservice.request.OpenCardDetailActivityRequestParams params, com.unionpay.tsmservice.IActivityCallback activityCallback) throws android.os.RemoteException;

    /**
     * Reached through code 40 with request, activity callback and TsmCallback.
     */
    public abstract int openUniteCardApplyActivity(com.unionpay.tsmservice.request.OpenUniteCardApplyActivityRequestParams params, com.unionpay.tsmservice.IActivityCallback activityCallback, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 48 with request, activity callback and TsmCallback.
     */
    public abstract int openUniteCardApplyActivityWithRiskInfo(com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams params, com.unionpay.tsmservice.IActivityCallback activityCallback, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 31 with a string id and callback.
     */
    public abstract int queryApp(java.lang.String id, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 36 with a string id and callback.
     */
    public abstract int queryAppLicense(java.lang.String id, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 30; ids is a new array built on the service side, never the caller's
     * own instance.
     */
    public abstract int queryApps(java.lang.String[] ids, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 33 with a string id and callback.
     */
    public abstract int queryCardInfo(java.lang.String id, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 2 with a single callback argument.
     */
    public abstract int registerCallback(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 41; there is no return value, but an exception it throws is reported
     * back to the Proxy caller through readException.
     */
    public abstract void release() throws android.os.RemoteException;

    /**
     * Reached through code 34 with a SendApduRequestParams and callback.
     */
    public abstract int sendApdu(com.unionpay.tsmservice.request.SendApduRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 43 with only a request and no callback.
     */
    public abstract int showSafetyKeyboard(com.unionpay.tsmservice.request.SafetyKeyboardRequestParams params) throws android.os.RemoteException;

    /**
     * Reached through code 42; type is the plain int sent between the request and the two binders.
     */
    public abstract int showSafetyKeyboardWithCallback(com.unionpay.tsmservice.request.SafetyKeyboardRequestParams params, int type, com.unionpay.tsmservice.SafetyKeyboardCallback keyboardCallback, com.unionpay.tsmservice.IActivityCallback activityCallback) throws android.os.RemoteException;

    /**
     * Reached through code 26 with an ECashTopUpRequestParams and callback.
     */
    public abstract int topUpECash(com.unionpay.tsmservice.request.ECashTopUpRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 22 with an AppUnlockRequestParams and callback.
     */
    public abstract int unlockApp(com.unionpay.tsmservice.request.AppUnlockRequestParams params, com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 4 with a single callback argument.
     */
    public abstract int unregisterCallback(com.unionpay.tsmservice.TsmCallback callback) throws android.os.RemoteException;

    /**
     * Reached through code 20 with request, completion callback and progress callback.
     */
    public abstract int updateAppData(com.unionpay.tsmservice.request.AppDataUpdateRequestParams params, com.unionpay.tsmservice.TsmCallback callback, com.unionpay.tsmservice.TsmProgressCallback progressCallback) throws android.os.RemoteException;
}
