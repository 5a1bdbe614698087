// Stand-in for the cms ad SDK ad view: an empty frame.
package com.android.cms.ads.view.ad;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView<T> extends FrameLayout {
  public AdView(Context context) {
    super(context);
  }

  public void destroy() {
    setOnClickListener(null);
    removeAllViews();
  }
}
