// Plain stand-in for Firebase's app holder: keeps the one app initialised with a context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  private static FirebaseApp sApp;

  /**
   * Never null here; Firebase's gives null when unconfigured.
   */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (sApp == null) {
      sApp = new FirebaseApp();
    }
    return sApp;
  }

  public static synchronized FirebaseApp getInstance() {
    if (sApp == null) {
      throw new IllegalStateException("FirebaseApp is not initialized");
    }
    return sApp;
  }
}
