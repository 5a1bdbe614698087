// Stands in for Google Play's install-referrer library (com.android.installreferrer, not on Maven Central): the store's answer, read from its bundle.
package com.android.installreferrer.api;

import android.os.Bundle;

public class ReferrerDetails {
  private final Bundle bundle;

  public ReferrerDetails(Bundle bundle) {
    this.bundle = bundle;
  }

  public String getInstallReferrer() {
    return bundle.getString("install_referrer");
  }

  public long getReferrerClickTimestampSeconds() {
    return bundle.getLong("referrer_click_timestamp_seconds");
  }

  public long getInstallBeginTimestampSeconds() {
    return bundle.getLong("install_begin_timestamp_seconds");
  }

  public long getReferrerClickTimestampServerSeconds() {
    return bundle.getLong("referrer_click_timestamp_server_seconds");
  }

  public long getInstallBeginTimestampServerSeconds() {
    return bundle.getLong("install_begin_timestamp_server_seconds");
  }

  public String getInstallVersion() {
    return bundle.getString("install_version");
  }

  public boolean getGooglePlayInstantParam() {
    return bundle.getBoolean("google_play_instant");
  }
}
