// Stand-in for the AppLovin video playback listener (only passed around).
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
}
