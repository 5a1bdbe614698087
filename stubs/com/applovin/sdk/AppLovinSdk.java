// Stand-in for the AppLovin SDK entry point: one instance with its settings and ad service.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
  private static AppLovinSdk instance;
  private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
  private final AppLovinAdService adService = new AppLovinAdService();

  private AppLovinSdk() {
  }

  public static synchronized AppLovinSdk getInstance(Context context) {
    if (instance == null) {
      instance = new AppLovinSdk();
    }
    return instance;
  }

  public AppLovinSdkSettings getSettings() {
    return settings;
  }

  public AppLovinAdService getAdService() {
    return adService;
  }
}
