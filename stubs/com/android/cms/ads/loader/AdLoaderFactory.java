// Stand-in for the cms ad SDK loader factory.
package com.android.cms.ads.loader;

public final class AdLoaderFactory {
  private AdLoaderFactory() {
  }

  public static BannerLoader createBannerLoader() {
    return new BannerLoader();
  }

  public static NativeLoader createNativeLoader() {
    return new NativeLoader();
  }

  public static InterstitialLoader createInterstitialLoader() {
    return new InterstitialLoader();
  }

  public static NotificationLoader createNotificationLoader() {
    return new NotificationLoader();
  }

  public static VideoLoader createVideoLoader() {
    return new VideoLoader();
  }
}
