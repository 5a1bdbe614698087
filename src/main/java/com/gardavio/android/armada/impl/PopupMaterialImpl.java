/*
 * A material shown as a popup; showAsPopup reports whether showing began.
 */
package com.gardavio.android.armada.impl;

public abstract class PopupMaterialImpl extends MaterialImpl {
    public abstract boolean showAsPopup();
}
