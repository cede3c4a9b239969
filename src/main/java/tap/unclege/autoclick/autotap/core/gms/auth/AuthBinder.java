/*
 * Implements the auth service binder by hand: onTransact accepts only the first call code, checks
 * the interface token, reads account name and scope, fetches a token synchronously and writes a
 * non-null Bundle in the usual AIDL reply layout. Every other code goes to Binder's default
 * handling.
 */
package tap.unclege.autoclick.autotap.core.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * Serves the GMS auth service (GetToken) for plugins: a token request is answered by the host's
 * AccountManager for the Google account of that name.
 */
public class AuthBinder extends Binder {
    private static final String TAG = AuthBinder.class.getSimpleName();

    private static final String DESCRIPTOR = "com.google.android.auth.IAuthManagerService";

    private static final int TRANSACTION_getToken = FIRST_CALL_TRANSACTION;

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;

    public AuthBinder(Context context) {
        this.context = context;
        // Registers the descriptor with no local interface, so queryLocalInterface gives null and
        // even in-process callers go through onTransact.
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_getToken) {
            data.enforceInterface(DESCRIPTOR);
            String accountName = data.readString();
            String scope = data.readString();
            // The request's extras follow; the host AccountManager takes none.
            Bundle result = getToken(accountName, scope);
            reply.writeNoException();
            // 1 marks a non-null Parcelable before the object, as AIDL replies do; getToken never
            // returns null.
            reply.writeInt(1);
            result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * The result holds the token under KEY_AUTHTOKEN, or the failure under KEY_ERROR_MESSAGE.
     */
    private Bundle getToken(String accountName, String scope) {
        Bundle result = new Bundle();
        try {
            // Blocks the binder thread until the host answers; true asks the host to notify the
            // user when the account needs attention.
            String token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, true);
            AppLog.debug(TAG, "getToken: %s, %s, %b", accountName, scope, token != null);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
        } catch (Exception e) {
            AppLog.error(TAG, "getToken exception: " + scope, e);
            // A failure becomes an error message in the Bundle rather than a binder exception, so
            // the caller always gets a reply.
            result.putString(AccountManager.KEY_ERROR_MESSAGE, e.toString());
        }
        return result;
    }
}
