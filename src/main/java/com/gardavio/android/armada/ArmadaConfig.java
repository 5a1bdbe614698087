package com.gardavio.android.armada;

import com.beauty.shooting.girl.StringFog;

public final class ArmadaConfig {
  public static final String keyPrefix = StringFog.decrypt("");
  public static final String keySuffix = StringFog.decrypt("");
  public static final String keyName = StringFog.decrypt("");
  public static final String fallbackKey = null;

  public static final boolean enabled = false;
  public static final int versionCode = 620;
}
