/*
 * Compile-time switches parsed from literal strings: analytics and ads are on, plugin mode is off.
 */
package tap.unclege.autoclick.autotap;

public final class BuildFlags {
  public static final boolean ENABLE_ANALYTICS = Boolean.parseBoolean("true");

  public static final boolean IS_PLUGIN = Boolean.parseBoolean("false");

  public static final boolean ENABLE_ADS = Boolean.parseBoolean("true");
}
