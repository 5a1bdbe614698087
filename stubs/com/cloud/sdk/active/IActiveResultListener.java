// Stand-in for the maker's active-report library (com.cloud.sdk.active): hears the answer to an active report (0 done, 1 token invalid, -1 not sent).
package com.cloud.sdk.active;

public interface IActiveResultListener {
  void onActiveResult(int code, String msg);
}
