package com.gardavio.android.armada.api;

import android.content.Context;

public interface IUtility {
    String getToken();

    String getVersionCode();

    String getFluytVersionCode();

    String getAppId();

    String getChannelCode();

    String getRecommendChannelCode();

    boolean ignoreSSLCertificate();

    String getCertificatePathType();

    String getCertificateFilePath();

    String getCertificatePassword();

    IConfigAssist getConfigAssist();

    String getServerRegion();

    boolean forcePersonalizedMaterial(Context context);

    boolean optionalUsageEnabled();
}
