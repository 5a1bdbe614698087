/*
 * Banner material: a subclass supplies the view, puts it into a container with addStrip, and
 * follows the host's pause and resume.
 */
package com.gardavio.android.armada.impl;

import android.view.View;
import android.view.ViewGroup;

public abstract class StripMaterialImpl extends MaterialImpl {

    private IStripMaterialImplListener stripMaterialImplListener;

    public abstract View getAdView();

    /**
     * Returns whether the banner was placed in the given container.
     */
    public abstract boolean addStrip(ViewGroup viewGroup);

    public abstract void pause();

    public abstract void resume();

    public void setStripMaterialImplListener(IStripMaterialImplListener listener) {
        stripMaterialImplListener = listener;
    }
}
