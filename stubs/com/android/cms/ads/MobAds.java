// Stand-in for the cms ad SDK entry point: init keeps the application context and the server addresses the loaders use.
package com.android.cms.ads;

import android.content.Context;

public final class MobAds {
  public interface Options {
    String getCdnBaseUrl();

    String getApiBaseUrl();
  }

  private static Context context;
  private static Options options;

  private MobAds() {
  }

  public static synchronized void init(Context context, Options options) {
    MobAds.context = context.getApplicationContext();
    MobAds.options = options;
  }

  public static boolean isInitialized() {
    return context != null;
  }

  public static Context getContext() {
    return context;
  }

  public static Options getOptions() {
    return options;
  }
}
