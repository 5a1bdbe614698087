// Stand-in for the maker's activation library (com.cloud.sdk.activate): the answer to an activation.
package com.cloud.sdk.activate;

public class ActivateResult {
  private final String token;

  public ActivateResult(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
