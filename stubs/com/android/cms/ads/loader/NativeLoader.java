// Stand-in for the cms native loader: a load gives a plain native ad made from the ad unit, its images under the SDK's cdn address.
package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.MobAds;
import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.model.NativeAd;
import java.util.HashMap;
import java.util.Map;

public class NativeLoader extends BaseAdLoader {
  public interface NativeAdListener {
    void onNativeAdLoaded(NativeAd ad, Map<String, String> extras);

    void onNativeAdError(AdError error);
  }

  private NativeAdListener listener;

  public void setNativeAdListener(NativeAdListener listener) {
    this.listener = listener;
  }

  @Override
  void onLoaded(Context context) {
    MobAds.Options options = MobAds.getOptions();
    String base = options != null ? options.getCdnBaseUrl() : "";
    if (listener != null) {
      listener.onNativeAdLoaded(new NativeAd(adUnit, base), new HashMap<>());
    }
  }

  @Override
  void onError(AdError error) {
    if (listener != null) {
      listener.onNativeAdError(error);
    }
  }
}
