package com.gardavio.android.armada.api;

public interface IMaterial {
    long getRequestTime();

    int getMaterialType();

    boolean isExpired();

    int getMaterialSpace();

    void setOnMaterialClickListener(OnMaterialClickListener listener);

    void setOnMaterialCloseListener(OnMaterialCloseListener listener);

    void destroy();

    MaterialRequestType getRequestType();
}
