// Stands in for Google Play's install-referrer library (com.android.installreferrer, not on Maven Central): hears the connection's outcome.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
  void onInstallReferrerSetupFinished(int responseCode);

  void onInstallReferrerServiceDisconnected();
}
