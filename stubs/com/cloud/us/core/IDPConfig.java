// Stand-in for the maker's data-point library (com.cloud.us.core): what the host tells the recorder.
package com.cloud.us.core;

import com.nip.p.TrustMeta;

public abstract class IDPConfig {
  public abstract String getToken();

  public abstract boolean isDebugMode();

  public abstract void onTokenInvalid();

  public abstract int getHttpPort();

  public abstract int getHttpsPort();

  public abstract String getServerAddress();

  /** Hours between two uploads of the info of a level. */
  public int getInfoInterval(int level) {
    return 24;
  }

  public abstract void recordCrash(String tag, Throwable throwable);

  public abstract void onStrategyUpdate(boolean failed);

  /** Milliseconds after which a record sends the queue without waiting for send(). */
  public long getForceUploadInterval() {
    return 30 * 60 * 1000L;
  }

  public abstract TrustMeta getTrustMeta();

  public abstract String getStrategyFileContent();

  public abstract long getAlarmInterval();
}
