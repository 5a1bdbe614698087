// Stand-in for the cms banner loader: a loaded banner is an empty ad view whose click reaches the listener.
package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.view.ad.AdView;
import java.util.HashMap;
import java.util.Map;

public class BannerLoader extends BaseAdLoader {
  public interface BannerAdListener {
    void onBannerLoaded(AdView<?> banner, Map<String, String> info);

    void onBannerLoadError(AdError error);

    void onBannerClicked();
  }

  private BannerAdListener listener;

  public void setBannerListener(BannerAdListener listener) {
    this.listener = listener;
  }

  @Override
  void onLoaded(Context context) {
    AdView<BannerLoader> view = new AdView<>(context);
    view.setOnClickListener(v -> {
      if (listener != null) {
        listener.onBannerClicked();
      }
    });
    if (listener != null) {
      listener.onBannerLoaded(view, new HashMap<>());
    }
  }

  @Override
  void onError(AdError error) {
    if (listener != null) {
      listener.onBannerLoadError(error);
    }
  }
}
