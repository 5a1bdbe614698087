// Plain stand-in for Firebase Instance ID: the push token of this installation, made once per app start.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseInstanceId {
  private static FirebaseInstanceId sInstance;
  private final String token = UUID.randomUUID().toString().replace("-", "");

  public static synchronized FirebaseInstanceId getInstance() {
    FirebaseApp.getInstance();
    if (sInstance == null) {
      sInstance = new FirebaseInstanceId();
    }
    return sInstance;
  }

  /**
   * Never null; Firebase's is null until a token exists.
   */
  public String getToken() {
    return token;
  }
}
