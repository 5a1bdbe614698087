// Stand-in for the AppLovin rewarded ad: preload answers on the main thread with a plain ad; show opens nothing, reports the ad displayed
// and the reward verified; click()/hide() on the last shown one reach its listeners.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;

public final class AppLovinIncentivizedInterstitial {
  public static AppLovinIncentivizedInterstitial lastShown;
  private AppLovinAd ad;
  private AppLovinAdDisplayListener displayListener;
  private AppLovinAdClickListener clickListener;

  public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
    return new AppLovinIncentivizedInterstitial();
  }

  /**
   * A load never fails in this stub and failedToReceiveAd is never called, while the AppLovin SDK
   * reports load errors through it.
   */
  public void preload(AppLovinAdLoadListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> {
      ad = new AppLovinAd();
      listener.adReceived(ad);
    });
  }

  public boolean isAdReadyToDisplay() {
    return ad != null;
  }

  /**
   * The playbackListener is ignored here, unlike the SDK, which calls it as the video starts and
   * ends.
   */
  public void show(Context context, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener,
      AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
    this.displayListener = displayListener;
    this.clickListener = clickListener;
    lastShown = this;
    if (displayListener != null) {
      displayListener.adDisplayed(ad);
    }
    if (rewardListener != null) {
      rewardListener.userRewardVerified(ad, new HashMap<>());
    }
  }

  public void click() {
    if (clickListener != null) {
      clickListener.adClicked(ad);
    }
  }

  public void hide() {
    if (displayListener != null) {
      displayListener.adHidden(ad);
    }
    ad = null;
  }
}
