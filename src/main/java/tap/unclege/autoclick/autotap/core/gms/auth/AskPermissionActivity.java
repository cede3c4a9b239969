/*
 * Acts as a trampoline: it starts the wrapped consent intent for a result, turns that result into
 * success or cancel on the authenticator response, and passes the same result to its own caller.
 */
package tap.unclege.autoclick.autotap.core.gms.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the host's consent screen for a Google token (the intent in EXTRA_INTENT) in the GMS "ui"
 * process and passes its answer back to the authenticator response.
 */
public class AskPermissionActivity extends Activity {
    private static final int REQUEST_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent consent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        if (consent == null) {
            finish();
            return;
        }
        // Only on first creation; after recreation the consent screen is already running and its
        // result still arrives.
        if (savedInstanceState == null) {
            startActivityForResult(consent, REQUEST_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            if (resultCode == RESULT_OK) {
                // A success without extras still answers with an empty Bundle, so the response is
                // completed.
                response.onResult(data != null && data.getExtras() != null ? data.getExtras() : new Bundle());
            } else {
                // Any result other than RESULT_OK, a back press included, counts as canceled.
                response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
        }
        setResult(resultCode, data);
        finish();
    }
}
