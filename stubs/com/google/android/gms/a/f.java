package com.google.android.gms.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics HitBuilders (play-services-analytics, obfuscated names): each
 * builder fills the hit's parameter map the way the library does.
 */
public class f {
  public static class Builder {
    final Map<String, String> params = new HashMap<>();

    Builder(String hitType) {
      params.put("&t", hitType);
    }

    /**
     * build().
     */
    public Map<String, String> a() {
      return new HashMap<>(params);
    }
  }

  /**
   * EventBuilder.
   */
  public static class a_2 extends Builder {
    public a_2() {
      super("event");
    }

    public a_2 a(String category) {
      params.put("&ec", category);
      return this;
    }

    public a_2 b(String action) {
      params.put("&ea", action);
      return this;
    }

    public a_2 c(String label) {
      params.put("&el", label);
      return this;
    }
  }

  /**
   * ExceptionBuilder.
   */
  public static class b_2 extends Builder {
    public b_2() {
      super("exception");
    }

    public b_2 a(String description) {
      params.put("&exd", description);
      return this;
    }

    public b_2 a(boolean fatal) {
      params.put("&exf", fatal ? "1" : "0");
      return this;
    }
  }

  /**
   * ScreenViewBuilder.
   */
  public static class d extends Builder {
    public d() {
      super("screenview");
    }
  }

  /**
   * TimingBuilder.
   */
  public static class e extends Builder {
    public e() {
      super("timing");
    }

    public e b(String category) {
      params.put("&utc", category);
      return this;
    }

    public e a(String variable) {
      params.put("&utv", variable);
      return this;
    }

    public e a(long value) {
      params.put("&utt", Long.toString(value));
      return this;
    }

    public e c(String label) {
      params.put("&utl", label);
      return this;
    }
  }
}
