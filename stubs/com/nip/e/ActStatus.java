// Stand-in for the maker's push library (com.nip): the action a user took on a push, with the detail of what it opened.
package com.nip.e;

public enum ActStatus {
  CLICK("click"), CLEAN("clean");

  public final String content;

  ActStatus(String content) {
    this.content = content;
  }

  public enum Info {
    OPEN_APP("open_app"), OPEN_URL("open_url"), DEEP_LINK("deep_link"), OPEN_MARKET("open_market");

    public final String content;

    Info(String content) {
      this.content = content;
    }
  }
}
