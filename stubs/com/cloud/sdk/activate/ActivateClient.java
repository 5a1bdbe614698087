// Plain stand-in for the maker's activation (sign-in-like) service: it answers each activation with a token made from the request.
package com.cloud.sdk.activate;

import android.content.Context;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class ActivateClient {
  private static final ActivateClient INSTANCE = new ActivateClient();
  private AbsActivateAssist assist;
  private IActivateListener listener;
  private volatile String token;

  public static ActivateClient getInstance() {
    return INSTANCE;
  }

  public void initialize(AbsActivateAssist assist, IActivateListener listener) {
    this.assist = assist;
    this.listener = listener;
  }

  /** type 0: a first activation; 1: a renewal carrying the old token set by setToken. */
  public void activate(Context context, int type) {
    if (assist == null) {
      throw new IllegalStateException("ActivateClient is not initialized");
    }
    StringBuilder request = new StringBuilder()
        .append(type).append('|').append(context.getPackageName()).append('|').append(assist.getAppName())
        .append('|').append(assist.getIdentifier()).append('|').append(assist.getUUID()).append('|').append(assist.getAID())
        .append('|').append(assist.getChannelCode()).append('|').append(assist.getRecommendChannelCode())
        .append('|').append(assist.getSO()).append('|').append(type == 1 ? token : "");
    List<KVParam> params = assist.getOtherParams();
    if (params != null) {
      for (KVParam p : params) {
        request.append('|').append(p.getKey()).append('=').append(p.getValue());
      }
    }
    token = sha256(request.toString());
    if (listener != null) {
      listener.onActivateResult(new ActivateResult(token));
    }
  }

  private static String sha256(String s) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }
}
