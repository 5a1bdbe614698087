package com.gardavio.android.armada.api;

import android.view.View;

public interface IMaterialView {
    View getView();

    boolean setMaterial(IEmbeddedMaterial material, String recycleKey);

    void setMaterialViewStyle(IMaterialViewStyle style);

    void setRootViewCached(boolean rootViewCached);

    void setShimmerParam(IShimmerParam param);
}
