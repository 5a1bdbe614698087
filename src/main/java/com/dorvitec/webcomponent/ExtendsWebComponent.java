package com.dorvitec.webcomponent;

import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtendsWebComponent {

    private static final ExtendsWebComponent sInst = new ExtendsWebComponent();

    private final List<OnTokenUpdatedListener> mTokenListeners = new CopyOnWriteArrayList<>();
    private IWebViewSetting mWebviewSetting;

    public static ExtendsWebComponent getInst() {
        return sInst;
    }

    public IWebViewSetting getWebviewSetting() {
        return mWebviewSetting;
    }

    public void setWebviewSetting(IWebViewSetting setting) {
        mWebviewSetting = setting;
    }

    public void registOnTokenUpdateListeners(OnTokenUpdatedListener listener) {
        if (!mTokenListeners.contains(listener)) {
            mTokenListeners.add(listener);
        }
    }

    public void unRegistOnTokenUpdateListeners(OnTokenUpdatedListener listener) {
        mTokenListeners.remove(listener);
    }

    /** Tells the open web views that the token changed. */
    public void notifyTokenUpdated(String token) {
        for (OnTokenUpdatedListener listener : mTokenListeners) {
            listener.onTokenUpdated(token);
        }
    }

    public interface OnTokenUpdatedListener {
        void onTokenUpdated(String token);
    }

    public interface IWebViewSetting {
        String getToken();

        ExtendsWebComponentCallBack getCallback();
    }
}
