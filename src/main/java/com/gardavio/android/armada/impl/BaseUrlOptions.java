package com.gardavio.android.armada.impl;

import com.android.cms.ads.MobAds;
import com.beauty.shooting.girl.StringFog;

public final class BaseUrlOptions implements MobAds.Options {

  final String cdnBaseUrl;

  final String apiBaseUrl;

  BaseUrlOptions(String cdnBaseUrl, String apiBaseUrl) {
    this.cdnBaseUrl = cdnBaseUrl;
    this.apiBaseUrl = apiBaseUrl;
  }

  @Override
  public String getCdnBaseUrl() {
    return cdnBaseUrl + StringFog.decrypt("GVRT");
  }

  @Override
  public String getApiBaseUrl() {
    return apiBaseUrl + StringFog.decrypt("GVRT");
  }
}
