// Stands in for Google Play's install-referrer library (com.android.installreferrer, not on Maven Central): the store's referrer service is not on this host, so a connection finishes as SERVICE_UNAVAILABLE.
package com.android.installreferrer.api;

import android.content.Context;

public abstract class InstallReferrerClient {
  public static final class InstallReferrerResponse {
    public static final int OK = 0;
    public static final int SERVICE_UNAVAILABLE = 1;
  }

  /**
   * The context is ignored in this stub, unlike the Play library, whose builder keeps it to bind
   * to the Play Store's referrer service.
   */
  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public abstract boolean isReady();

  public abstract void startConnection(InstallReferrerStateListener listener);

  public abstract void endConnection();

  public abstract ReferrerDetails getInstallReferrer();

  public static final class Builder {
    public InstallReferrerClient build() {
      return new InstallReferrerClient() {
        @Override
        public boolean isReady() {
          return false;
        }

        @Override
        public void startConnection(InstallReferrerStateListener listener) {
          listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
        }

        @Override
        public void endConnection() {
        }

        @Override
        public ReferrerDetails getInstallReferrer() {
          throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
      };
    }
  }
}
