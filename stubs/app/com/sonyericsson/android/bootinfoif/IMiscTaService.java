/*
 * Proxy sends the interface token, the status array's length and the unit, and onTransact reads
 * them in that order. It then calls readUnit with a new array of that length and replies with the
 * bytes and then the status, which Proxy copies into the caller's array.
 */
package com.sonyericsson.android.bootinfoif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the device's TA (trim area) service interface, shaped as AIDL makes it: readUnit
 * returns the bytes of a unit and writes the call's status to status[0].
 */
public interface IMiscTaService extends IInterface {

    byte[] readUnit(int unit, int[] status) throws RemoteException;

    abstract class Stub extends Binder implements IMiscTaService {
        private static final String DESCRIPTOR = "com.sonyericsson.android.bootinfoif.IMiscTaService";
        static final int TRANSACTION_READ_UNIT = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMiscTaService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMiscTaService ? (IMiscTaService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code != TRANSACTION_READ_UNIT) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int[] status = new int[data.readInt()];
            byte[] result = readUnit(data.readInt(), status);
            reply.writeNoException();
            reply.writeByteArray(result);
            reply.writeIntArray(status);
            return true;
        }

        private static class Proxy implements IMiscTaService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public byte[] readUnit(int unit, int[] status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status.length);
                    data.writeInt(unit);
                    mRemote.transact(TRANSACTION_READ_UNIT, data, reply, 0);
                    reply.readException();
                    byte[] result = reply.createByteArray();
                    reply.readIntArray(status);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
