// Stand-in for the AppLovin interstitial dialog: showing opens nothing and reports the ad displayed; click()/hide() on the last shown dialog reach its listeners.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public final class AppLovinInterstitialAdDialog {
  public static AppLovinInterstitialAdDialog lastShown;
  private AppLovinAdDisplayListener displayListener;
  private AppLovinAdClickListener clickListener;
  private AppLovinAd ad;

  public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
    displayListener = listener;
  }

  public void setAdClickListener(AppLovinAdClickListener listener) {
    clickListener = listener;
  }

  public void showAndRender(AppLovinAd ad) {
    this.ad = ad;
    lastShown = this;
    if (displayListener != null) {
      displayListener.adDisplayed(ad);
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
  }
}
