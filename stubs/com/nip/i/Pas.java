// Stand-in for the maker's push library (com.nip): names of the ad events the tracker knows.
package com.nip.i;

public final class Pas {
  public static final class Ad {
    public static final String AD_SHOULD_SHOW = "ad_should_show";
    public static final String AD_SHOWN = "ad_shown";
    public static final String AD_LOAD_FAIL = "ad_load_fail";
    public static final String AD_CLICK = "ad_click";
    public static final String AD_CLOSE = "ad_close";
  }
}
