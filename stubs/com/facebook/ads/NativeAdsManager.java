// Stand-in for the Audience Network ads manager: loading answers on the main thread with the requested number of plain ads.
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {
  public interface Listener {
    void onAdsLoaded();

    void onAdError(AdError error);
  }

  private final Context context;
  private final String placementId;
  private final NativeAd[] ads;
  private int next;
  private Listener listener;

  public NativeAdsManager(Context context, String placementId, int count) {
    this.context = context;
    this.placementId = placementId;
    this.ads = new NativeAd[count];
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Always fills every requested ad and never calls onAdError; Audience Network's can load fewer
   * or fail.
   */
  public void loadAds() {
    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
      for (int i = 0; i < ads.length; i++) {
        ads[i] = new NativeAd(context, placementId + "#" + i);
        ads[i].markLoaded();
      }
      next = 0;
      if (listener != null) {
        listener.onAdsLoaded();
      }
    });
  }

  public int getUniqueNativeAdCount() {
    return ads.length;
  }

  public NativeAd nextNativeAd() {
    return ads[next++];
  }
}
