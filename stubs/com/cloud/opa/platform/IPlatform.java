// Stand-in for the maker's push platform library (com.cloud.opa): what the host app tells the platform.
package com.cloud.opa.platform;

import com.nip.p.TrustMeta;
import java.util.Map;

public interface IPlatform {
  String getToken();

  String getUserId();

  String getAppName();

  String getAppVersion();

  String getRegion();

  String getServerAddress();

  String getCompassValue(String key, String defaultValue);

  String getExperimentMark();

  String getChannelCode();

  String getRecommendChannel();

  boolean isVip();

  String getAdsVersion();

  void record(String type, String event, Map<String, Object> map);

  TrustMeta getTrustMeta();
}
