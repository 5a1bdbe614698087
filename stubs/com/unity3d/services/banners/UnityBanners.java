// Stand-in for Unity banners: a load answers on the main thread with an empty view; attaching it reports the show, detaching the hide, a click the click.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public final class UnityBanners {
  private static IUnityBannerListener listener;

  private UnityBanners() {
  }

  public static void setBannerListener(IUnityBannerListener listener) {
    UnityBanners.listener = listener;
  }

  public static void loadBanner(Activity activity, String placementId) {
    new Handler(Looper.getMainLooper()).post(() -> {
      View view = new View(activity);
      view.setOnClickListener(v -> listener.onUnityBannerClick(placementId));
      view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          listener.onUnityBannerShow(placementId);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
          listener.onUnityBannerHide(placementId);
        }
      });
      listener.onUnityBannerLoaded(placementId, view);
    });
  }
}
