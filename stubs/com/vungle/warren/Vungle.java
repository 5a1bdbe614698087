// Stand-in for the Vungle SDK: init and loads answer on the main thread, a loaded placement plays once;
// playing opens nothing and reports the start, end() reports the end and fail() an error during playback as the player would.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.vungle.warren.error.VungleException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Vungle {
  private static volatile boolean initialized;
  private static final Set<String> loaded = new HashSet<>();
  private static final Map<String, PlayAdCallback> playing = new HashMap<>();

  private Vungle() {
  }

  private static void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  /**
   * The appId and context are ignored and init always succeeds, whereas Vungle sets up its SDK for
   * that app ID and can report failure through onError.
   */
  public static void init(String appId, Context context, InitCallback callback) {
    post(() -> {
      initialized = true;
      callback.onSuccess();
    });
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static synchronized boolean canPlayAd(String placementId) {
    return loaded.contains(placementId);
  }

  public static void loadAd(String placementId, LoadAdCallback callback) {
    post(() -> {
      if (!initialized) {
        callback.onError(placementId, new VungleException("not initialized"));
        return;
      }
      synchronized (Vungle.class) {
        loaded.add(placementId);
      }
      callback.onAdLoad(placementId);
    });
  }

  public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
    synchronized (Vungle.class) {
      if (!loaded.remove(placementId)) {
        callback.onError(placementId, new VungleException("not loaded"));
        return;
      }
      playing.put(placementId, callback);
    }
    callback.onAdStart(placementId);
  }

  public static void end(String placementId, boolean completed, boolean ctaClicked) {
    PlayAdCallback callback;
    synchronized (Vungle.class) {
      callback = playing.remove(placementId);
    }
    if (callback != null) {
      callback.onAdEnd(placementId, completed, ctaClicked);
    }
  }

  public static void fail(String placementId) {
    PlayAdCallback callback;
    synchronized (Vungle.class) {
      callback = playing.remove(placementId);
    }
    if (callback != null) {
      callback.onError(placementId, new VungleException("render failed"));
    }
  }
}
