package com.gardavio.android.armada.api;

import android.content.Context;
import android.view.View;

import com.gardavio.android.armada.impl.IFacebookEventLogger;
import com.gardavio.android.armada.impl.IPlatform;
import com.gardavio.android.armada.impl.IPopupDisplay;

import java.util.List;

public interface IArmada {
    IArmadaManager getArmadaManager();

    ITestArmadaConfig getTestArmadaConfig();

    void setDebugMode(boolean debugMode);

    void initArmadaManager(Context pluginContext, Context hostContext, List<IPlatform> platforms,
                           IArmadaDataCollector collect, IUtility utility);

    void initArmadaManager(Context pluginContext, Context hostContext, List<IPlatform> platforms,
                           IMaterialSettings settings, IArmadaDataCollector collect, IUtility utility);

    void setPopupDisplay(IPopupDisplay popupDisplay);

    void setFBEventLogger(IFacebookEventLogger logger);

    IMaterialMediaView createMaterialMediaView();

    IMaterialView createMaterialView(IMaterialViewStyle style);

    IMaterialImageView createMaterialImageView();

    View registerCustomMaterialView(ICustomMaterialView customMaterialView, IEmbeddedMaterial material);

    View registerCustomMaterialView(ICustomMaterialView customMaterialView, IEmbeddedMaterial material, float ratio);

    void allowPersonalizedMaterial(boolean allowed);

    int allowPersonalizedMaterial();
}
