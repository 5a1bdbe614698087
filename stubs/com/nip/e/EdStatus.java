// Stand-in for the maker's push library (com.nip): whether a push was shown, with the reason it was blocked.
package com.nip.e;

public enum EdStatus {
  BLOCK("block"), SUCCESS("success");

  public final String content;

  EdStatus(String content) {
    this.content = content;
  }

  public enum Info {
    ED_BLOCK_DISMISS("dismiss");

    public final String content;

    Info(String content) {
      this.content = content;
    }
  }
}
