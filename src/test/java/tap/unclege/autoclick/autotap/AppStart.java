/*
 * Runs as a JUnit test, or through main, which exits with 0 on success and 1 otherwise. start
 * follows the app's launch path in Robolectric. It reads the launcher intent and builds that
 * launch with SplashActivity, then advances the main looper in 100 ms steps until the splash
 * starts another activity. It builds that activity as MainActivity from the intent it started and
 * prints every visible text view in the screen's content tree.
 */
package tap.unclege.autoclick.autotap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import tap.unclege.autoclick.autotap.core.b.ProcessType;

/**
 * Starts the app in Robolectric, its host here: MainApplication, then the launcher activity, then
 * the screen it opens once the splash delay is over, and prints what that screen shows.
 * Run with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AppStart.class);
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    System.out.println("Application " + app.getClass().getName() + " started in process " + ProcessType.getCurrentProcessName());
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("Launcher " + launch.getComponent().getClassName());
    Robolectric.buildActivity(SplashActivity.class, launch).setup();
    Intent next = null;
    long waited = 0;
    // Waits at most 10000 ms of looper time; for example, a 2000 ms splash delay ends the loop
    // after 20 steps. If nothing starts, next stays null and the test fails where it is used.
    while (next == null && waited < 10000) {
      shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
      waited += 100;
      next = shadowOf(app).getNextStartedActivity();
    }
    System.out.println("After " + waited + " ms the splash opens " + next.getComponent().getClassName());
    // The started intent is built directly as MainActivity, whatever class it names.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    System.out.println("Main screen \"" + main.getTitle() + "\" shows:");
    print(main.findViewById(android.R.id.content));
  }

  private static void print(View view) {
    // GONE and INVISIBLE views both end the walk, so nothing inside a hidden group is printed.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    // Children are visited depth-first in child order, so the lines follow the layout's order.
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i));
      }
    }
  }
}
