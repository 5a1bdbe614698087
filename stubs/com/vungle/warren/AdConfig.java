// Stand-in for Vungle play options.
package com.vungle.warren;

public class AdConfig {
  /**
   * Nothing is kept here, while Vungle's AdConfig stores the flag so the ad plays muted.
   */
  public void setMuted(boolean muted) {
  }
}
