// Stands in for the maker's ad-quality library (metis): the life record of one shown ad; expose, click and destroy report nowhere.
package com.gardavio.metis.quality.abroad;

import android.view.View;
import com.gardavio.metis.quality.model.AdRequestStateMessage;

public class MetisMaterialRecord {

    public MetisMaterialRecord(int spaceId, AdRequestStateMessage request) {
    }

    public void setAdView(View view) { }

    public void onSDKExpose() { }

    public void onExpose() { }

    public void onClicked() { }

    public void onDestory() { }
}
