// Stand-in for the Audience Network image internals.
package com.facebook.ads.internal.api;

public interface NativeAdImageApi {
  String getUrl();
}
