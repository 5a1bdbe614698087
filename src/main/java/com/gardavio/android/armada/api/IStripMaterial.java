package com.gardavio.android.armada.api;

import android.view.ViewGroup;

public interface IStripMaterial extends IMaterial {
    void addStrip(ViewGroup viewGroup);

    void resume();

    void pause();

    boolean isRefreshSuccess();

    void setRefreshListener(StripRefreshListener listener);
}
