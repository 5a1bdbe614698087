package com.gardavio.android.armada.api;

public interface IMaterialSettings {
    String getCommonResConfig();

    void setCommonResConfig(String value);

    String getSwitchReferrer();

    void setSwitchTransBack(String transBack);

    String getSwitchTransBack();

    void setSwitchReferrer(String referer);

    long getLastSwitchConfigUpdateTime();

    void setLastSwitchConfigUpdateTime(long time);

    long getSwitchConfigLastRequestTime();

    void setSwitchConfigLastRequestTime(long time);

    int getSwitchConfigRequestTimes();

    void setSwitchConfigRequestTimes(int times);

    int getSwitchConfigErrorCode();

    void setSwitchConfigErrorCode(int code);

    String getCurrentVersionCode();

    void setCurrentVersionCode(String versionCode);

    String getLastVersionCode();

    void setLastVersionCode(String versionCode);

    long getSwitchConfigUpdateServerTimestamp();

    void setSwitchConfigUpdateServerTimestamp(long time);

    long getSwitchConfigVersionTimestamp();

    void setSwitchConfigVersionTimestamp(long time);

    long getSwitchConfigConfigTimestamp();

    void setSwitchConfigConfigTimestamp(long time);

    int getAllowPersonalizedMaterial();

    void setAllowPersonalizedMaterial(int allow);

    int getLastArmadaVersionCode();

    void setMaterialConfig(int materialType, String config);

    String getMaterialConfig(int materialType);

    void setBackupMaterialConfig(int materialType, String config);

    String getBackupMaterialConfig(int materialType);

    void setFunctionConfig(int functionType, String config);

    String getFunctionConfig(int functionType);

    void setBackupFunctionConfig(int functionType, String config);

    String getBackupFunctionConfig(int functionType);

    void setSwitch(int materialType, int status);

    int getSwitch(int materialType);

    void setFunctionConfigUpdateTime(int functionType, long time);

    long getFunctionConfigUpdateTime(int functionType);

    void setFunctionConfigLastRequestTime(int functionType, long time);

    long getFunctionConfigLastRequestTime(int functionType);

    void setFunctionConfigRequestTimes(int functionType, int times);

    int getFunctionConfigRequestTimes(int functionType);

    void setFunctionConfigErrorCode(int functionType, int code);

    int getFunctionConfigErrorCode(int functionType);

    void setFunctionConfigUpdateServerTimestamp(int functionType, long time);

    long getFunctionConfigUpdateServerTimestamp(int functionType);

    void setFunctionConfigVersionTimestamp(int functionType, long time);

    long getFunctionConfigVersionTimestamp(int functionType);

    void setFunctionConfigConfigTimestamp(int functionType, long time);

    long getFunctionConfigConfigTimestamp(int functionType);

    void setMaterialConfigUpdateServerTimestamp(int functionType, long time);

    long getMaterialConfigUpdateServerTimestamp(int functionType);

    void setMaterialConfigVersionTimestamp(int functionType, long time);

    long getMaterialConfigVersionTimestamp(int functionType);

    void setMaterialConfigConfigTimestamp(int functionType, long time);

    long getMaterialConfigConfigTimestamp(int functionType);

    void setAutoCacheRecord(int materialType, String json);

    String getAutoCacheRecord(int materialType);

    void setArmadaVersionCode(int versionCode);

    void clearArmadaConfig();

    String readMaterialLife();

    void saveMaterialLife(String json);

    void setAliveTime(long time);

    long getLastAliveTime();

    void setLastRequestTime(String platform, long time);

    long getLastRequestTime(String platform);

    void setPlatformRequests(String platform, String json);

    String getPlatformRequests(String platform);

    void setPolicy(String json);

    String getPolicy();

    void setPolicyUpdateTime(long time);

    long getPolicyUpdateTime();
}
