/*
 * Binder plumbing for the account service. A caller gets an AccountManagerService from
 * asInterface. In the serving process that is the stub itself; elsewhere a remote binder is
 * wrapped in the proxy. The proxy writes the interface token and the arguments into a Parcel,
 * transacts with one of five codes, then reads back a possible exception and the result.
 * onTransact on the serving side reads the arguments in the same order and calls the
 * implementation. The descriptor, the codes and the argument order must change on both sides
 * together, or the two ends misread each other.
 */
package tap.unclege.autoclick.autotap.core.account;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the plugins' account service, served as "account" by CoreServiceProvider.
 * The accounts a plugin sees are those of the host's AccountManager plus the ones plugins added.
 */
public interface AccountManagerService extends IInterface {

    abstract class AccountServiceStub extends Binder implements AccountManagerService {

        /**
         * Written as the interface token and checked by enforceInterface on both ends.
         */
        private static final String DESCRIPTOR = "tap.unclege.autoclick.autotap.core.account.AccountManagerService";

        public AccountServiceStub() {
            // attachInterface lets queryLocalInterface find this object under DESCRIPTOR, which is
            // how asInterface skips the proxy inside the serving process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy; null for null.
         */
        public static AccountManagerService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface of another type under the same descriptor does not match here, and
            // falls through to a proxy.
            if (((iin != null) && (iin instanceof AccountManagerService))) {
                return ((AccountManagerService) iin);
            }
            return new AccountServiceProxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the arguments in the order the proxy writes them: an Account as a 1/0 flag and
         * the account, Strings and ints as they are.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // INTERFACE_TRANSACTION is answered without enforceInterface, so any client
                    // can ask which interface this binder serves.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getAccounts: {
                    // This checks the token the proxy wrote first; on a mismatch, enforceInterface
                    // throws a SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    Account[] _result = this.getAccounts(_arg0, _arg1);
                    reply.writeNoException();
                    // writeTypedArray writes -1 for a null array, otherwise the length and then
                    // each element behind a presence flag. The proxy's createTypedArray reads that
                    // same layout back.
                    reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }

                case TRANSACTION_addAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    Account _arg1;
                    // A leading 0 means the proxy sent a null account; any other value is followed
                    // by the Account's own parcel data.
                    if ((0 != data.readInt())) {
                        _arg1 = Account.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    int _arg2 = data.readInt();
                    boolean _result = this.addAccount(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }

                case TRANSACTION_refresh: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.refresh(_arg0, _arg1);
                    // writeNoException must come before any result, because the proxy's
                    // readException reads that slot first.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_clearAccounts: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.clearAccounts(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_removePackageAccounts: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    this.removePackageAccounts(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }

                default: {
                    // Unknown codes go to Binder.onTransact, which handles the platform's own
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side for binders of other processes; each call blocks until the reply.
         */
        private static class AccountServiceProxy implements AccountManagerService {
            private IBinder remote;

            AccountServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override public IBinder asBinder() {
                return remote;
            }

            @Override public Account[] getAccounts(String type, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
                    data.writeInt(userId);
                    // Flags 0 make this a two-way call: transact returns only after the reply
                    // Parcel is filled.
                    remote.transact(TRANSACTION_getAccounts, data, reply, 0);
                    // An exception the server wrote into the reply is rethrown here, before any
                    // result is read.
                    reply.readException();
                    return reply.createTypedArray(Account.CREATOR);
                } finally {
                    // Parcels come from a pool, and recycling both in finally returns them even
                    // when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public boolean addAccount(String packageName, Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // This mirrors the 1/0 presence flag that onTransact reads before creating the
                    // Account.
                    if ((account != null)) {
                        data.writeInt(1);
                        account.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(userId);
                    remote.transact(TRANSACTION_addAccount, data, reply, 0);
                    reply.readException();
                    // Any non-zero int reads as true.
                    return (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void refresh(String type, int userId) throws RemoteException {
                call(TRANSACTION_refresh, type, userId);
            }

            @Override public void clearAccounts(String type, int userId) throws RemoteException {
                call(TRANSACTION_clearAccounts, type, userId);
            }

            @Override public void removePackageAccounts(String packageName, int userId) throws RemoteException {
                call(TRANSACTION_removePackageAccounts, packageName, userId);
            }

            // The three calls taking a String and a user id and returning nothing
            private void call(int code, String arg, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg);
                    data.writeInt(userId);
                    remote.transact(code, data, reply, 0);
                    // Nothing follows readException, because these three calls return no value.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Offsets from FIRST_CALL_TRANSACTION; both sides must agree on them.
         */
        static final int TRANSACTION_getAccounts = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_addAccount = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_refresh = (FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_clearAccounts = (FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_removePackageAccounts = (FIRST_CALL_TRANSACTION + 4);
    }

    /**
     * The accounts of the user, of the given type or of every type when type is null.
     */
    Account[] getAccounts(String type, int userId) throws RemoteException;

    /**
     * Adds an account for the plugin package; false when the user already has it.
     */
    boolean addAccount(String packageName, Account account, int userId) throws RemoteException;

    /**
     * Reads the host's accounts of the type (every type when null) again.
     */
    void refresh(String type, int userId) throws RemoteException;

    /**
     * Forgets the host's accounts of the type (every type when null); they are read again when
     * next asked for.
     */
    void clearAccounts(String type, int userId) throws RemoteException;

    /**
     * Removes the accounts the plugin package added.
     */
    void removePackageAccounts(String packageName, int userId) throws RemoteException;
}
