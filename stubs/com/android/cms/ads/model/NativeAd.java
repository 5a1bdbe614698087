// Stand-in for a cms native ad: a plain ad made from its ad unit; exposure and click report nowhere.
package com.android.cms.ads.model;

public class NativeAd {
  public static class Image {
    private final String url;
    private final int w;
    private final int h;

    public Image(String url, int w, int h) {
      this.url = url;
      this.w = w;
      this.h = h;
    }

    public String getUrl() {
      return url;
    }

    public int getW() {
      return w;
    }

    public int getH() {
      return h;
    }
  }

  private final String adUnit;
  private final String imageBase;

  public NativeAd(String adUnit, String imageBase) {
    this.adUnit = adUnit;
    this.imageBase = imageBase;
  }

  public Image getIcon() {
    return new Image(imageBase + adUnit + "/icon.png", 128, 128);
  }

  public Image getMain() {
    return new Image(imageBase + adUnit + "/main.png", 1200, 628);
  }

  public String getCta() {
    return "Open";
  }

  public String getTitle() {
    return "Ad " + adUnit;
  }

  public String getDesc() {
    return "Text of ad " + adUnit;
  }

  public void onExposure() {
  }

  public void onClick() {
  }
}
