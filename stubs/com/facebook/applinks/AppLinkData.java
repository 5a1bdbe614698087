// Plain stand-in for Facebook's deferred app link (com.facebook.applinks, not part of facebook-core): answers with the target the host or a test set, or null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
  private static volatile Uri sDeferredTargetUri;
  private final Uri targetUri;

  private AppLinkData(Uri targetUri) {
    this.targetUri = targetUri;
  }

  public static void setDeferredTargetUri(Uri uri) {
    sDeferredTargetUri = uri;
  }

  /**
   * Answers at once, on this thread; Facebook's own fetches from its server first.
   */
  public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
    Uri uri = sDeferredTargetUri;
    handler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
  }

  public Uri getTargetUri() {
    return targetUri;
  }

  public interface CompletionHandler {
    void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
  }
}
