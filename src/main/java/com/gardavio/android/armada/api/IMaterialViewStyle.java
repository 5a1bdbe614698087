package com.gardavio.android.armada.api;

import android.graphics.drawable.Drawable;

public interface IMaterialViewStyle {
    int getTitleTextColor();

    Drawable getTitleBackground();

    int getCTATextColor();

    int getDescriptionTextColor();

    Drawable getBackground();

    Drawable getCTABackground();

    Drawable getIconBackground();

    Drawable getTagBackground();

    int getTagTextColor();

    boolean shimmerEnabled();

    int getCTAElevation();
}
