// Stand-in for the AppLovin click listener.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
  void adClicked(AppLovinAd ad);
}
