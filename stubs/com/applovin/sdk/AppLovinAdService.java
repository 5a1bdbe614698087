// Stand-in for the AppLovin ad service: a load answers on the main thread with a plain ad.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {
  /**
   * Never calls failedToReceiveAd, unlike the SDK.
   */
  public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.adReceived(new AppLovinAd()));
  }
}
