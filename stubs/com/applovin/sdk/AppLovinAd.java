// Stand-in for an AppLovin ad: a plain ad made from its zone.
package com.applovin.sdk;

public class AppLovinAd {
  private final String zoneId;

  public AppLovinAd(String zoneId) {
    this.zoneId = zoneId;
  }

  public String getZoneId() {
    return zoneId;
  }
}
