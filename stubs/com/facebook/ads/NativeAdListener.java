// Stand-in for the Audience Network native ad listener.
package com.facebook.ads;

public interface NativeAdListener {
  void onLoggingImpression(Ad ad);

  void onError(Ad ad, AdError error);

  void onAdLoaded(Ad ad);

  void onAdClicked(Ad ad);

  void onMediaDownloaded(Ad ad);
}
