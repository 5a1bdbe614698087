// Stand-in for an Audience Network native ad: loading answers on the main thread with a plain ad made from the placement;
// clicking a registered view reports the click to the listener.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import java.util.Collections;
import java.util.List;

public class NativeAd extends NativeAdBase implements Ad {
  private final String placementId;
  private NativeAdListener listener;
  private boolean loaded;
  private List<? extends View> registered = Collections.emptyList();

  public NativeAd(Context context, String placementId) {
    this.placementId = placementId;
  }

  public void setAdListener(NativeAdListener listener) {
    this.listener = listener;
  }

  /**
   * Always succeeds and never calls onError, unlike Audience Network's loadAd, which fetches from
   * its server and can fail.
   */
  public void loadAd() {
    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
      loaded = true;
      if (listener != null) {
        listener.onAdLoaded(this);
      }
    });
  }

  void markLoaded() {
    loaded = true;
  }

  public boolean isAdLoaded() {
    return loaded;
  }

  public void destroy() {
    unregisterView();
    listener = null;
    loaded = false;
  }

  /**
   * Fixed values built from the placement, where Audience Network returns the served ad's own
   * assets.
   */
  public Image getAdIcon() {
    return new Image(placementId + "/icon.png", 128, 128);
  }

  public Image getAdCoverImage() {
    return new Image(placementId + "/cover.png", 1200, 628);
  }

  public String getAdCallToAction() {
    return "Install";
  }

  public String getAdHeadline() {
    return "Ad " + placementId;
  }

  public String getAdBodyText() {
    return "Text of ad " + placementId;
  }

  public String getAdChoicesLinkUrl() {
    return placementId + "/choices";
  }

  public void registerViewForInteraction(View view, MediaView mediaView) {
    registerViewForInteraction(view, mediaView, Collections.singletonList(view));
  }

  public void registerViewForInteraction(View view, MediaView mediaView, List<? extends View> clickableViews) {
    unregisterView();
    registered = clickableViews;
    for (View v : clickableViews) {
      v.setOnClickListener(clicked -> {
        if (listener != null) {
          listener.onAdClicked(this);
        }
      });
    }
  }

  public void unregisterView() {
    for (View v : registered) {
      v.setOnClickListener(null);
    }
    registered = Collections.emptyList();
  }
}
