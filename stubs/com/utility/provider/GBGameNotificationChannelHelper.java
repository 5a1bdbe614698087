// Stand-in for the maker's provider library (com.utility.provider): creates the app's notification
// channels (a default one and one per sound asset) on Android O and later and names them.
package com.utility.provider;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

public final class GBGameNotificationChannelHelper {
  private static final String DEFAULT_CHANNEL_ID = "gbgame_default";
  private static final String SOUND_CHANNEL_PREFIX = "gbgame_sound_";

  private GBGameNotificationChannelHelper() {
  }

  public static String getDefaultChannelId() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel(DEFAULT_CHANNEL_ID, null);
    }
    return DEFAULT_CHANNEL_ID;
  }

  /** A channel that plays the sound asset {@code notification/sound}. */
  public static String getSpecialChannelId(String sound) {
    String id = SOUND_CHANNEL_PREFIX + sound;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel(id, sound);
    }
    return id;
  }

  private static void createChannel(String id, String sound) {
    Context context = UtilityProvider.sContext;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager.getNotificationChannel(id) != null) {
      return;
    }
    CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
    NotificationChannel channel = new NotificationChannel(id,
        sound == null ? name : name + " " + sound, NotificationManager.IMPORTANCE_DEFAULT);
    if (sound != null) {
      channel.setSound(FileProviderUtils.getUriFromAsset(context, sound, "notification"),
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    }
    manager.createNotificationChannel(channel);
  }
}
