// Stand-in for Unity Ads: initialize keeps the listener, every placement is ready once initialized, show opens nothing and reports the start;
// finish() reports the end as the player would.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
  public enum FinishState { ERROR, SKIPPED, COMPLETED }

  public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

  private static IUnityAdsListener listener;
  private static boolean initialized;

  private UnityAds() {
  }

  /**
   * The gameId and testMode are ignored here, whereas Unity Ads uses the game ID to fetch ads and
   * test mode to serve test ads.
   */
  public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
    UnityAds.listener = listener;
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static boolean isReady(String placementId) {
    return initialized;
  }

  public static void show(Activity activity, String placementId) {
    if (listener == null) {
      return;
    }
    if (initialized) {
      listener.onUnityAdsStart(placementId);
    } else {
      listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, placementId);
    }
  }

  public static void finish(String placementId, FinishState state) {
    if (listener != null) {
      listener.onUnityAdsFinish(placementId, state);
    }
  }
}
