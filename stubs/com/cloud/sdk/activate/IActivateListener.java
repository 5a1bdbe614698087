// Stand-in for the maker's activation library (com.cloud.sdk.activate): hears the answer to an activation.
package com.cloud.sdk.activate;

public interface IActivateListener {
  void onActivateResult(ActivateResult result);
}
