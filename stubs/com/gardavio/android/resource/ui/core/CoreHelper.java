// Stand-in for the maker's resource library CoreHelper: set packs a text (gzip, then Base64), get unpacks it.
package com.gardavio.android.resource.ui.core;

import android.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class CoreHelper {
  private CoreHelper() {
  }

  public static String set(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      return null;
    }
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  /** Undoes {@link #set}; null when the text is not what set gives. */
  public static String get(String packed) {
    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(packed, Base64.NO_WRAP)))) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = gzip.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException | IllegalArgumentException e) {
      return null;
    }
  }
}
