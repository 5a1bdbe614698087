package com.gardavio.android.armada.api;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public interface IEmbeddedMaterial extends IMaterial {
    String getIconUrl();

    String getBannerUrl();

    String getActionTitle();

    String getTitle();

    String getDescription();

    double getRating();

    boolean hasIcon();

    void loadIcon(ImageView view);

    void loadBanner(ImageView view);

    boolean isCanClickAllView();

    void registerClickView(Context context, View view);
}
