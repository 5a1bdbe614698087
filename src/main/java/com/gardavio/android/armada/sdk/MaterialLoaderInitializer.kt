/*
 * Initializes the platforms of the material loader types that a slot's configuration names. It
 * reads the slot's primary config from settings and falls back to the backup config. It then
 * parses a JSON root that either holds two chains directly or holds a packed string that unpacks
 * into them. It collects every type name listed in both chains and initializes each matching
 * loader type's platform. Parse errors are printed and stop the whole pass.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.resource.ui.core.CoreHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object MaterialLoaderInitializer {

    /**
     * Names are gathered into a set first, so a type listed several times is initialized once per
     * call, and types absent from both chains are left alone.
     */
    fun initializeMaterialLoaders(
        context: Context,
        sourceBase: AdSourceBase,
        loaderTypes: Set<IMaterialLoaderType>
    ) {
        val matStr = ArmadaManager.sSettings?.getMaterialConfig(sourceBase.slot.slotId)
        val backupStr = ArmadaManager.sSettings?.getBackupMaterialConfig(sourceBase.slot.slotId)

        // The primary config wins whenever it is non-empty: an empty primary with a backup uses
        // the backup, and when both are empty nothing happens.
        var str = backupStr
        if (!TextUtils.isEmpty(matStr)) {
            str = matStr
        }

        if (!TextUtils.isEmpty(str)) {
            try {
                val objectRoot = JSONObject(str!!)
                var matChain: JSONArray
                var backupChain: JSONArray

                // The boolean flag decides where the chains live: when it is absent or false they
                // are read from the root, and when it is true a string field is unpacked through
                // CoreHelper.get.
                if (!objectRoot.optBoolean(StringFog.decrypt(""), false)) {
                    matChain = objectRoot.getJSONArray(StringFog.decrypt(""))
                    backupChain = objectRoot.getJSONArray(StringFog.decrypt(""))
                } else {
                    val strGZ = objectRoot.getString(StringFog.decrypt(""))
                    var unGZ: String? = null
                    try {
                        unGZ = CoreHelper.get(strGZ)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // A failed unpack becomes an empty string, which makes the JSONObject
                    // constructor throw a JSONException caught below, so no loader is initialized.
                    if (unGZ == null) {
                        unGZ = ""
                    }
                    val ungzObject = JSONObject(unGZ)
                    matChain = ungzObject.getJSONArray(StringFog.decrypt(""))
                    backupChain = ungzObject.getJSONArray(StringFog.decrypt(""))
                }
                // Each chain entry holds a group array whose items carry a type name, and a
                // missing field throws and ends the collection.
                val adopt = HashSet<String>()
                for (mi in 0 until matChain.length()) {
                    val jsonItem = matChain.getJSONObject(mi)
                    val jsonGroup = jsonItem.getJSONArray(StringFog.decrypt(""))
                    for (gi in 0 until jsonGroup.length()) {
                        val item = jsonGroup.getJSONObject(gi)
                        adopt.add(item.getString(StringFog.decrypt("")))
                    }
                }

                for (mi in 0 until backupChain.length()) {
                    val jsonItem = backupChain.getJSONObject(mi)
                    val jsonGroup = jsonItem.getJSONArray(StringFog.decrypt(""))
                    for (gi in 0 until jsonGroup.length()) {
                        val item = jsonGroup.getJSONObject(gi)
                        adopt.add(item.getString(StringFog.decrypt("")))
                    }
                }
                for (type in loaderTypes) {
                    if (adopt.contains(type.getTypeName())) {
                        type.getPlatform().initialize(context)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Initializes one type's platform without consulting any config.
     */
    fun initializeLoader(context: Context, type: IMaterialLoaderType) {
        type.getPlatform().initialize(context)
    }
}
