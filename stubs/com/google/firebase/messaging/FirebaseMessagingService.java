// Plain stand-in for Firebase Cloud Messaging's service: a started intent's extras arrive, off the main thread,
// as a message whose data are the extras and whose notification is gcm.notification.title/body.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    final Map<String, String> data = new HashMap<>();
    Bundle extras = intent == null ? null : intent.getExtras();
    if (extras != null) {
      for (String key : extras.keySet()) {
        Object value = extras.get(key);
        if (value != null) data.put(key, String.valueOf(value));
      }
    }
    // Other gcm. and google. extras stay in the data here; Firebase's RemoteMessage leaves
    // reserved keys out of getData.
    final String title = data.remove("gcm.notification.title");
    final String body = data.remove("gcm.notification.body");
    new Thread(() -> {
      onMessageReceived(new RemoteMessage(data, title, body));
      stopSelf(startId);
    }).start();
    return START_NOT_STICKY;
  }

  public void onMessageReceived(RemoteMessage remoteMessage) {}
}
