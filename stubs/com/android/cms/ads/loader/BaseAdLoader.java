// Stand-in for the cms ad SDK loaders' common part: loading answers on the main thread, with an error when the SDK has no context.
package com.android.cms.ads.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.android.cms.ads.MobAds;
import com.android.cms.ads.exception.AdError;

public abstract class BaseAdLoader {
  protected String adUnit;
  protected boolean loaded;

  public void setAdUnit(String adUnit) {
    this.adUnit = adUnit;
  }

  public void setExtra(String extra) {
  }

  public void loadAd() {
    Context context = MobAds.getContext();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (context == null) {
        onError(new AdError(1, "sdk not initialized"));
      } else {
        loaded = true;
        onLoaded(context);
      }
    });
  }

  public boolean isLoaded() {
    return loaded;
  }

  public boolean isHTML() {
    return false;
  }

  public String getMaterial() {
    return null;
  }

  public void destroy() {
    loaded = false;
  }

  abstract void onLoaded(Context context);

  abstract void onError(AdError error);
}
