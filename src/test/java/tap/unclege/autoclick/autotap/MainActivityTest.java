/*
 * Drives MainActivity through the shared click helper, which GameStartTest also uses. It checks
 * what each button starts: the booster screen, and the account screen with an exact flag set. With
 * no game on the device, both the create-event button and the main button must only show the
 * prompt toast and start nothing.
 */
package tap.unclege.autoclick.autotap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tap.unclege.autoclick.autotap.pickcrafter.R;
import tap.unclege.autoclick.autotap.process.RamBoosterActivity;

/**
 * The main screen's prompt and buttons, and Start without the game on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void mainScreenShowsThePromptAndEachButtonDoesItsJob() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // mPromptStart is read directly from the activity's field, which this same-package test can
    // reach.
    assertEquals(app.getString(R.string.prompt_start), main.mPromptStart.getText().toString());

    click(main, R.id.speedup_button);
    assertEquals(RamBoosterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    click(main, R.id.action_account);
    Intent account = shadowOf(app).getNextStartedActivity();
    assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
    // The intent's flags must be exactly NEW_TASK plus SINGLE_TOP; any further flag fails the
    // check.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, account.getFlags());

    // Without the game on the device both game buttons only tell the user to install it.
    click(main, R.id.action_create_event);
    assertEquals(app.getString(R.string.prompt_start), ShadowToast.getTextOfLatestToast());
    // Resets the toast record so that the next check cannot pass on the previous toast.
    ShadowToast.reset();
    click(main, R.id.main_button);
    assertEquals(app.getString(R.string.prompt_start), ShadowToast.getTextOfLatestToast());
    // getNextStartedActivity takes each start off the queue, so null here means the main button
    // started nothing.
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  static void click(MainActivity main, int id) {
    // performClick runs the listener at once; anything it posts waits for the idle below.
    main.findViewById(id).performClick();
    // Lets the debounced buttons take the next click.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
