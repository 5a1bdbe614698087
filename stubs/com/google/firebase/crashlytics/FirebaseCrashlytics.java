// Plain stand-in for Firebase Crashlytics: writes exceptions and custom keys to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(Throwable throwable) {
    Log.w("Crashlytics", "non-fatal", throwable);
  }

  public void setCustomKey(String key, String value) {
    Log.d("Crashlytics", key + "=" + value);
  }
}
