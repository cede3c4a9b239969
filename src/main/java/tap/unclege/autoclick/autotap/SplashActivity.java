/*
 * Splash screen that starts the GMS install and then hands over to MainActivity after a delay.
 * onCreate decides whether to install. onResume schedules the switch on the main looper and
 * onPause cancels it, so the delay starts over each time the screen returns to the foreground.
 */
package tap.unclege.autoclick.autotap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.core.pkg.AppLog;
import tap.unclege.autoclick.autotap.pickcrafter.R;
import tap.unclege.autoclick.autotap.util.GmsInstaller;
import tap.unclege.autoclick.autotap.util.PrefUtils;

public class SplashActivity extends BaseActivity {
  private static final String TAG = SplashActivity.class.getSimpleName();
  private Handler handler;
  private boolean firstLaunch;
  private Runnable splashRunnable = new Runnable() {
    @Override
    public void run() {
      launchMainActivity();
    }
  };

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_splash);

    handler = new Handler(Looper.getMainLooper());

    // On 64-bit devices, installing requires the game package to be installed and either a 64-bit
    // plugin package or a native library to be present; on other devices the install always
    // starts.
    if (GmsInstaller.is64Bit()) {
      if (ApkVerifier.getInstance().isInstalled("com.fiveamp.pickcrafterapp")) {
        if (GmsInstaller.hasPluginPackage(this) || GmsInstaller.hasNativeLibrary(this)) {
          AppLog.debug(TAG, "start install GMS (64 bits)");
          GmsInstaller.install(this, null, null);
        }
        else {
          AppLog.debug(TAG, "not install GMS (no 64 bits plugin)");
        }
      }
      else {
        AppLog.debug(TAG, "not install GMS (game is not installed)");
      }
    }
    else {
      AppLog.debug(TAG, "start install GMS (32 bits)");
      GmsInstaller.install(this, null, null);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Defaults to true when the preference is missing, and nothing in this class writes it.
    firstLaunch = PrefUtils.getBoolean(this, "pref_b_first_launch", true);
    if (firstLaunch) {
      // The delay is 3000 ms on a first launch and 800 ms otherwise.
      handler.postDelayed(splashRunnable, 3000);
    }
    else {
      handler.postDelayed(splashRunnable, 800);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Removing the pending runnable stops a paused splash from launching MainActivity in the
    // background.
    handler.removeCallbacks(splashRunnable);
  }

  private void launchMainActivity() {
    startActivity(new Intent(this, MainActivity.class));
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    // finish drops the splash from the back stack, so Back from MainActivity does not return here.
    finish();
  }
}
