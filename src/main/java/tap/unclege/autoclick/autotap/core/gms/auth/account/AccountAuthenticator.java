/*
 * Forwards the account authenticator callbacks to the host's own Google accounts. Token and
 * feature queries call the host AccountManager and block on getResult, and failures become error
 * bundles or false. Credential actions return an intent for LoginActivity instead of a result. A
 * token that needs consent gets its host intent wrapped, together with the response, in an intent
 * for AskPermissionActivity. resolve64BitClass picks which class those intents name.
 */
package tap.unclege.autoclick.autotap.core.gms.auth.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tap.unclege.autoclick.autotap.core.gms.GmsCompatManager;
import tap.unclege.autoclick.autotap.core.gms.auth.AskPermissionActivity;
import tap.unclege.autoclick.autotap.core.gms.auth.login.LoginActivity;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * The Google account authenticator that plugins see. Accounts and tokens are those of the host's
 * AccountManager; adding or confirming an account goes through LoginActivity, and a token that
 * needs the user's consent through AskPermissionActivity.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private static final String TAG = AccountAuthenticator.class.getSimpleName();

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Account type, token type, features and options are ignored; every add request opens the
        // login screen with no account preset.
        return loginIntent(response, null);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Opens the same login screen with the account's name preset; options are not used.
        return loginIntent(response, account);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        // Behaves like confirmCredentials; the token type and options are not used.
        return loginIntent(response, account);
    }

    /**
     * Answers with the host's token. When the host asks for the user's consent, its intent is
     * shown through AskPermissionActivity.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle result;
        try {
            // notifyAuthFailure is false and no callback or handler is given, so getResult blocks
            // until the host answers.
            result = AccountManager.get(context).getAuthToken(account, authTokenType, options, false, null, null).getResult();
        } catch (Exception e) {
            AppLog.error(TAG, "getAuthToken exception: " + authTokenType, e);
            // Failures go back as a Bundle with ERROR_CODE_REMOTE_EXCEPTION and the exception text
            // instead of being thrown.
            result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, e.toString());
            return result;
        }
        // When the host needs consent it returns an intent instead of a token; that intent is
        // wrapped so AskPermissionActivity can start it and answer the original response
        // afterwards.
        Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
        if (consent != null) {
            Intent intent = new Intent(context, GmsCompatManager.resolve64BitClass(AskPermissionActivity.class));
            intent.putExtra(Intent.EXTRA_INTENT, consent);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type itself serves as its label.
        return authTokenType;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        boolean has;
        try {
            has = AccountManager.get(context).hasFeatures(account, features, null, null).getResult();
        } catch (Exception e) {
            AppLog.error(TAG, "hasFeatures exception: " + account, e);
            // Any failure counts as the account lacking the features.
            has = false;
        }
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, has);
        return result;
    }

    private Bundle loginIntent(AccountAuthenticatorResponse response, Account account) {
        // The response travels in the intent so LoginActivity can answer it; the account name is
        // added only when an account is given.
        Intent intent = new Intent(context, GmsCompatManager.resolve64BitClass(LoginActivity.class));
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        if (account != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        }
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
