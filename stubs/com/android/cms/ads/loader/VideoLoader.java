// Stand-in for the cms video loader: a loaded video is an empty ad view whose click reaches the listener.
package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;
import com.android.cms.ads.view.ad.AdView;
import java.util.HashMap;
import java.util.Map;

public class VideoLoader extends BaseAdLoader {
  public interface VideoAdListener {
    void onVideoAdLoaded(AdView<?> adView, Map<String, String> info);

    void onVideoAdError(AdError error);

    void onVideoClicked();
  }

  private VideoAdListener listener;

  public VideoAdListener getVideoAdListener() {
    return listener;
  }

  public void setVideoAdListener(VideoAdListener listener) {
    this.listener = listener;
  }

  @Override
  void onLoaded(Context context) {
    AdView<VideoLoader> view = new AdView<>(context);
    view.setOnClickListener(v -> {
      if (listener != null) {
        listener.onVideoClicked();
      }
    });
    if (listener != null) {
      listener.onVideoAdLoaded(view, new HashMap<>());
    }
  }

  @Override
  void onError(AdError error) {
    if (listener != null) {
      listener.onVideoAdError(error);
    }
  }
}
