// Stands in for the maker's ad-quality library (metis): the life record of one shown ad.
package com.gardavio.metis.quality.abroad;

import android.view.View;
import com.gardavio.metis.quality.model.AdRequestStateMessage;
import java.lang.ref.WeakReference;

public class MetisMaterialRecord {
    public final int spaceId;
    public final AdRequestStateMessage request;
    public int sdkExposeCount;
    public int exposeCount;
    public int clickCount;
    public boolean destroyed;
    private WeakReference<View> adView;

    public MetisMaterialRecord(int spaceId, AdRequestStateMessage request) {
        this.spaceId = spaceId;
        this.request = request;
    }

    public void setAdView(View view) { adView = new WeakReference<>(view); }

    public void onSDKExpose() { sdkExposeCount++; }

    public void onExpose() { exposeCount++; }

    public void onClicked() { clickCount++; }

    public void onDestory() {
        destroyed = true;
        adView = null;
    }
}
