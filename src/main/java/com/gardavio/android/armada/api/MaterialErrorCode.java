package com.gardavio.android.armada.api;

public enum MaterialErrorCode {
    N(0), NT(1), MM(2), TU(3), NF(4), CFG(5), FBD(6), IT(7), SF(8);

    public final int errorCode;

    MaterialErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
