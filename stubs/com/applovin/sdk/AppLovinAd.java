// Stand-in for an AppLovin ad: a plain ad.
package com.applovin.sdk;

public class AppLovinAd {
}
