// Stand-in for the maker's activation library (com.cloud.sdk.activate): one extra key-value of an activation request.
package com.cloud.sdk.activate;

public class KVParam {
  private String key;
  private String value;

  public void setKey(String key) {
    this.key = key;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }
}
