// Stand-in for the maker's device-id helper (com.cloud.sdk.utils): a UUID kept for this installation, and the Android id.
package com.cloud.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import java.util.UUID;

public final class DeviceIDUtils {
  public static synchronized String getUUID(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("cloud_device_id", Context.MODE_PRIVATE);
    String uuid = prefs.getString("uuid", null);
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      prefs.edit().putString("uuid", uuid).apply();
    }
    return uuid;
  }

  public static String getAndroidID(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
