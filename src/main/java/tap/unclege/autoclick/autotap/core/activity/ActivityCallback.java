/*
 * Defines a binder interface that reports activity lifecycle events (created, resumed, paused,
 * destroyed) for a component and a user id, along with its AIDL-style marshalling code. The stub
 * side unpacks incoming transactions and calls the matching abstract method on the local
 * implementation. The proxy side packs the same arguments into a Parcel and sends them through a
 * remote IBinder. asInterface chooses between the two: a binder that belongs to this process
 * yields its local object, and any other binder gets a proxy. Both sides must write and read
 * fields in the same order, with the same descriptor and transaction codes, or calls fail the
 * interface check or read the wrong data.
 */
package tap.unclege.autoclick.autotap.core.activity;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ActivityCallback extends IInterface {

    /**
     * Subclasses implement the four callbacks. The constructor's attachInterface call is what lets
     * queryLocalInterface hand this same object back to callers in this process.
     */
    abstract class ActivityCallbackStub extends Binder implements ActivityCallback{

        /**
         * The proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface. Sender and receiver must use exactly the same string, so it cannot be
         * changed on one side alone.
         */
        private static final String DESCRIPTOR = "tap.unclege.autoclick.autotap.core.am.ActivityCallback";
        public ActivityCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }



        /**
         * A null binder gives null. If the binder was attached locally with this descriptor, the
         * local object is returned and calls become plain Java calls. Any other binder is wrapped
         * in a proxy, so each call becomes a transaction.
         */
        public static ActivityCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ActivityCallback))) {
                return ((ActivityCallback) iin);
            }
            return new ActivityCallbackProxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * Each case mirrors one proxy method. It checks the token, reads a presence flag, reads a
         * ComponentName only when the flag is nonzero, then reads userId, calls the method and
         * writes an empty exception header. Unknown codes go to Binder's default handling.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the other side, such as getInterfaceDescriptor,
                // without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onActivityCreated: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _arg0;
                    // A flag of 0 means the caller passed a null component. No ComponentName bytes
                    // follow in that case, so the next int read is userId.
                    if ((0 != data.readInt())) {
                        _arg0 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onActivityCreated(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onActivityResumed: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onActivityResumed(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onActivityPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onActivityPaused(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onActivityDestroyed: {
                    data.enforceInterface(DESCRIPTOR);
                    ComponentName _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onActivityDestroyed(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Holds the remote binder. Every call writes the token, the presence flag, the optional
         * ComponentName and userId, then makes a synchronous transact (flags 0). readException
         * rethrows any exception the remote side reported.
         */
        private static class ActivityCallbackProxy implements ActivityCallback {
            private IBinder remote;

            ActivityCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override public IBinder asBinder() {
                return remote;
            }



            @Override public void onActivityCreated(ComponentName who, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((who != null)) {
                        data.writeInt(1);
                        who.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_onActivityCreated, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }



            @Override public void onActivityResumed(ComponentName who, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((who != null)) {
                        data.writeInt(1);
                        who.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_onActivityResumed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }



            @Override public void onActivityPaused(ComponentName who, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((who != null)) {
                        data.writeInt(1);
                        who.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_onActivityPaused, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }



            @Override public void onActivityDestroyed(ComponentName who, int userId)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((who != null)) {
                        data.writeInt(1);
                        who.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_onActivityDestroyed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and this numbering is
         * the wire contract. Both ends must agree on it, so inserting a method in the middle
         * shifts every later code.
         */
        static final int TRANSACTION_onActivityCreated = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onActivityResumed = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onActivityPaused = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onActivityDestroyed = (FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * The name aidl-generated code (ActivityManagerService) uses: {@code Stub.asInterface} is
     * ActivityCallbackStub's.
     */
    abstract class Stub extends ActivityCallbackStub {
    }


    /**
     * who may be null; the presence flag written by the proxy carries that across the transaction.
     */
    void onActivityCreated(ComponentName who, int userId) throws RemoteException;



    void onActivityResumed(ComponentName who, int userId) throws RemoteException;



    void onActivityPaused(ComponentName who, int userId) throws RemoteException;



    void onActivityDestroyed(ComponentName who, int userId) throws RemoteException;

}
