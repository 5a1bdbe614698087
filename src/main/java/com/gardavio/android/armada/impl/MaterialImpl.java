/*
 * Base for one ad network's loaded material. It holds the SSP id and search id set on it after
 * loading, and forwards shown, click and close events to one optional listener. Subclasses supply
 * the material type and release their own resources in destroy. Expiry defaults to thirty minutes
 * and valid time to zero unless a subclass overrides them.
 */
package com.gardavio.android.armada.impl;

import java.util.concurrent.TimeUnit;

public abstract class MaterialImpl {

    /**
     * Only one listener is held, so a later set replaces the earlier one; while it is null,
     * onSSPShown, onClick and onClose do nothing.
     */
    private IMaterialImplListener materialImplListener;

    private int sspId;

    private String searchId;

    public void setMaterialImplListener(IMaterialImplListener listener) {
        materialImplListener = listener;
    }

    public int getSspId() {
        return sspId;
    }

    public void setSspId(int sspId) {
        this.sspId = sspId;
    }

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public abstract int getMaterialType();

    public long getDefaultExpireTime() {
        // 30 minutes in milliseconds is 30 × 60 × 1000 = 1,800,000.
        return TimeUnit.MINUTES.toMillis(30);
    }

    public long getValidTime() {
        return 0;
    }

    public void onRecordImpression() {
    }

    public abstract void destroy();

    public void onSSPShown() {
        if (materialImplListener != null) {
            materialImplListener.onSSPShown();
        }
    }

    public void onClick() {
        if (materialImplListener != null) {
            materialImplListener.onClick();
        }
    }

    public void onClose() {
        if (materialImplListener != null) {
            materialImplListener.onClose();
        }
    }

    protected IMaterialImplListener getMaterialImplListener() {
        return materialImplListener;
    }
}
