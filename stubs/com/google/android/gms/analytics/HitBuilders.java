package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics HitBuilders (play-services-analytics): each builder fills the
 * hit's parameter map the way the library does.
 */
public class HitBuilders {
  public static class HitBuilder {
    final Map<String, String> params = new HashMap<>();

    HitBuilder(String hitType) {
      params.put("&t", hitType);
    }

    public Map<String, String> build() {
      return new HashMap<>(params);
    }
  }

  public static class EventBuilder extends HitBuilder {
    public EventBuilder() {
      super("event");
    }

    public EventBuilder setCategory(String category) {
      params.put("&ec", category);
      return this;
    }

    public EventBuilder setAction(String action) {
      params.put("&ea", action);
      return this;
    }

    public EventBuilder setLabel(String label) {
      params.put("&el", label);
      return this;
    }
  }

  public static class ExceptionBuilder extends HitBuilder {
    public ExceptionBuilder() {
      super("exception");
    }

    public ExceptionBuilder setDescription(String description) {
      params.put("&exd", description);
      return this;
    }

    public ExceptionBuilder setFatal(boolean fatal) {
      params.put("&exf", fatal ? "1" : "0");
      return this;
    }
  }

  public static class ScreenViewBuilder extends HitBuilder {
    public ScreenViewBuilder() {
      super("screenview");
    }
  }

  public static class TimingBuilder extends HitBuilder {
    public TimingBuilder() {
      super("timing");
    }

    public TimingBuilder setCategory(String category) {
      params.put("&utc", category);
      return this;
    }

    public TimingBuilder setVariable(String variable) {
      params.put("&utv", variable);
      return this;
    }

    public TimingBuilder setValue(long value) {
      params.put("&utt", Long.toString(value));
      return this;
    }

    public TimingBuilder setLabel(String label) {
      params.put("&utl", label);
      return this;
    }
  }
}
