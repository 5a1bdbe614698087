// Stand-in for the maker's provider library (com.utility.provider): content URIs of the app's assets.
package com.utility.provider;

import android.content.Context;
import android.net.Uri;

public final class FileProviderUtils {
  private FileProviderUtils() {
  }

  /** The URI under which {@link UtilityProvider} serves the asset {@code folder/fileName}. */
  public static Uri getUriFromAsset(Context context, String fileName, String folder) {
    return new Uri.Builder().scheme("content")
        .authority(context.getPackageName() + UtilityProvider.AUTHORITY_SUFFIX)
        .appendPath(folder).appendPath(fileName).build();
  }
}
