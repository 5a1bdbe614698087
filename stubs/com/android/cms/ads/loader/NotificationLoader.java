// Stand-in for the cms notification loader: show posts nothing and reports the exposure; click() on the last shown one reaches the listener.
package com.android.cms.ads.loader;

import android.content.Context;
import com.android.cms.ads.exception.AdError;

public class NotificationLoader extends BaseAdLoader {
  public interface NotificationListener {
    void onLoadSuccess();

    void onLoadError(AdError error);

    void onNotificationExposure();

    void onNotificationClicked();
  }

  public static NotificationLoader lastShown;
  private NotificationListener listener;

  public void setNotificationListener(NotificationListener listener) {
    this.listener = listener;
  }

  public void show() {
    lastShown = this;
    if (listener != null) {
      listener.onNotificationExposure();
    }
  }

  public void click() {
    if (listener != null) {
      listener.onNotificationClicked();
    }
  }

  @Override
  void onLoaded(Context context) {
    if (listener != null) {
      listener.onLoadSuccess();
    }
  }

  @Override
  void onError(AdError error) {
    if (listener != null) {
      listener.onLoadError(error);
    }
  }
}
