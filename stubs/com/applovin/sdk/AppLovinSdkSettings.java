// Stand-in for the AppLovin SDK settings: the mute flag.
package com.applovin.sdk;

public final class AppLovinSdkSettings {
  private boolean muted;

  public boolean isMuted() {
    return muted;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }
}
