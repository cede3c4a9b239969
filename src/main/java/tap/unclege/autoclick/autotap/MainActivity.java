/*
 * The game is fixed to GAME_PACKAGE. Both starting the game and creating an event go through
 * startGame, which checks that the game is installed on the device and hands off to
 * LoadingActivity. ButterKnife.bind runs after setContentView, so the layout's views exist to be
 * bound.
 */
package tap.unclege.autoclick.autotap;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import tap.unclege.autoclick.autotap.account.AccountHelper;
import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.core.install.ApkVerifier;
import tap.unclege.autoclick.autotap.pickcrafter.R;
import tap.unclege.autoclick.autotap.process.RamBoosterActivity;
import tap.unclege.autoclick.autotap.util.PrefUtils;

/**
 * Main screen: the prompt, and buttons to start the game, create an event, open the account and
 * speed up the device.
 */
public class MainActivity extends BaseActivity {
  private static final String TAG = MainActivity.class.getSimpleName();
  static final String GAME_PACKAGE = "com.fiveamp.pickcrafterapp";
  TextView mPromptStart;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ButterKnife.bind(this);
    // Once the main screen has shown, later launches get the short splash.
    PrefUtils.putBoolean(this, "pref_b_first_launch", false);
  }

  void navigateToAccount() {
    AccountHelper.navigateToAccount(this);
  }

  /**
   * Events are recorded on the control panel over the game, so creating one starts the game.
   */
  void navigateToCreateEvent() {
    AppAnalytics.INSTANCE.trackEventRecord();
    startGame();
  }

  /**
   * The game must be installed on the device; otherwise the prompt tells the user so and nothing
   * starts. LoadingActivity then readies and starts it in the sandbox.
   */
  void startGame() {
    // The check uses the device's installs, not the sandbox, so a game already copied into the
    // sandbox still needs its device copy here.
    if (!ApkVerifier.getInstance().isInstalled(GAME_PACKAGE)) {
      // prompt_start doubles as the not-installed message, and nothing is tracked in this case.
      Toast.makeText(this, R.string.prompt_start, Toast.LENGTH_LONG).show();
      return;
    }
    // The selection is tracked before LoadingActivity starts, so a later install or launch failure
    // still counts as one.
    AppAnalytics.INSTANCE.trackAppSelected(GAME_PACKAGE);
    LoadingActivity.start(this, GAME_PACKAGE);
  }

  void speedup() {
    RamBoosterActivity.start(this);
  }
}
