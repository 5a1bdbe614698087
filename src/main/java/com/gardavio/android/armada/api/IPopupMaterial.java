package com.gardavio.android.armada.api;

public interface IPopupMaterial extends IMaterial {
    void showAsPopup();

    void showAsPopup(int gravity);

    void showAsPopup(int gravity, long startDelay);

    void showAsPopup(int gravity, long startDelay, long exitDuration);

    boolean isShownTopOnLS();

    void onClose();
}
