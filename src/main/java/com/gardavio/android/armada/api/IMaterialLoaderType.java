package com.gardavio.android.armada.api;

import com.gardavio.android.armada.impl.IPlatform;
import com.gardavio.android.armada.impl.LoadImpl;

public interface IMaterialLoaderType {
    String getTypeName();

    IPlatform getPlatform();

    boolean canWork();

    void block();

    boolean needPlacement();

    LoadImpl createLoadImpl(int slotId, String placement, StripSize extraInfo);

    int getSourceType();

    boolean supportMultiFloor();
}
