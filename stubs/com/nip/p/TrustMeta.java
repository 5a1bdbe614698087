// Stand-in for the maker's push library (com.nip): the app identity its services sign their requests with.
package com.nip.p;

public class TrustMeta {
  public final String pkg;
  public final String key;

  public TrustMeta(String pkg, String key) {
    this.pkg = pkg;
    this.key = key;
  }
}
