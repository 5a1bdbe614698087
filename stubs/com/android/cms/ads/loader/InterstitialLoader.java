// Stand-in for the cms interstitial loader: show opens nothing; click()/close() on the last shown one reach the listener.
package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;
import java.util.HashMap;
import java.util.Map;

public class InterstitialLoader extends BaseAdLoader {
  public interface InterstitialAdListener {
    void onInterstitialLoaded(Map<String, String> info);

    void onInterstitialLoadError(AdError error);

    void onInterstitialClicked();

    void onInterstitialClosed();
  }

  public static InterstitialLoader lastShown;
  private InterstitialAdListener listener;

  public void setInterstitialListener(InterstitialAdListener listener) {
    this.listener = listener;
  }

  public void show() {
    lastShown = this;
  }

  public void click() {
    if (listener != null) {
      listener.onInterstitialClicked();
    }
  }

  public void close() {
    if (listener != null) {
      listener.onInterstitialClosed();
    }
  }

  @Override
  void onLoaded(Context context) {
    if (listener != null) {
      listener.onInterstitialLoaded(new HashMap<>());
    }
  }

  @Override
  void onError(AdError error) {
    if (listener != null) {
      listener.onInterstitialLoadError(error);
    }
  }
}
