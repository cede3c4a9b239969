/*
 * Static wrappers for boolean flags in the default SharedPreferences. Writes use apply, so a value
 * can be read back at once while it reaches disk asynchronously.
 */
package tap.unclege.autoclick.autotap.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's flags in its default shared preferences.
 */
public class PrefUtils {
  public static boolean getBoolean(Context context, String key, boolean defValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
  }

  public static void putBoolean(Context context, String key, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
  }
}
