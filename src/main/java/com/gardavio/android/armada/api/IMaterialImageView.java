package com.gardavio.android.armada.api;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IMaterialImageView {
    ImageView getView();

    Bitmap getImageBitmap();

    void setImageBitmapChangeListener(ImageBitmapChangeListener listener);

    void stopLoading();

    void setCorners(float corner);

    void setCorners(float corner, boolean leftTop, boolean rightTop, boolean leftBottom, boolean rightBottom);
}
