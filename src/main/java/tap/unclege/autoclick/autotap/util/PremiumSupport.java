/*
 * Holds only the enum that names the features premium is tied to.
 */
package tap.unclege.autoclick.autotap.util;

/**
 * Features that premium unlocks, as reported to analytics.
 */
public class PremiumSupport {
  public enum PremiumFeature {
    Speed,
    Repeat,
    Event
  }
}
