/*
 * Stands in for the Google sign-in screen: on creation it starts AccountManager's add-account flow
 * for the "com.google" type and passes itself as the activity, so the account screen is started
 * from it. The callback hands the result bundle, or a canceled error, to the
 * AccountAuthenticatorResponse that came with the intent, then finishes the activity.
 */
package tap.unclege.autoclick.autotap.core.gms.auth.login;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

import tap.unclege.autoclick.autotap.core.pkg.AppLog;

/**
 * The Google sign-in screen of the GMS "ui" process. It runs the host's own add-account flow for
 * a Google account and hands its result to the authenticator response that started it.
 */
public class LoginActivity extends Activity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra can be absent when the activity is started directly, which is why both paths
        // below check response for null.
        final AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // A null handler makes AccountManager run the callback on the main thread, after the flow
        // has ended, so getResult inside it does not wait.
        AccountManager.get(this).addAccount("com.google", null, null, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    if (response != null) {
                        response.onResult(result);
                    }
                    // On the failure path setResult is never called, so the caller sees the
                    // activity's default RESULT_CANCELED.
                    setResult(RESULT_OK);
                } catch (Exception e) {
                    AppLog.error(TAG, "login exception", e);
                    if (response != null) {
                        response.onError(AccountManager.ERROR_CODE_CANCELED, e.toString());
                    }
                }
                // Runs on both paths, so the screen closes whether the account was added or not.
                finish();
            }
        }, null);
    }
}
