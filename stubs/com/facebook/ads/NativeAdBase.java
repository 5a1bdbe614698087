// Stand-in for the Audience Network native ad base and its image.
package com.facebook.ads;

import com.facebook.ads.internal.api.NativeAdImageApi;

public abstract class NativeAdBase {
  public static class Image {
    private final NativeAdImageApi imageApi;
    private final int width;
    private final int height;

    Image(String url, int width, int height) {
      this.imageApi = () -> url;
      this.width = width;
      this.height = height;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }
  }
}
