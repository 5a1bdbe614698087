/*
 * Persists the SDK's switch, material, function, policy and request-tracking values by mapping
 * each getter and setter pair onto one key in a SettingsStore, which reads and writes through a
 * content provider instead of keeping values in memory. Fixed values use one key each, while
 * per-type or per-platform values join a prefix with the material or function type number or the
 * platform name, either through buildKey or by plain concatenation. Getters fall back to null, 0,
 * -1 or an empty string when nothing is stored or the store call fails, so a value only reads back
 * as something else after its setter has run. clearArmadaConfig is the only method that skips the
 * store and edits shared preferences directly.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * The only state is the store below, so everything a caller sets lives in what that store persists
 * and not in this object.
 */
class ArmadaMaterialSettings(context: Context) : IMaterialSettings {

    /**
     * Every getter and setter except clearArmadaConfig delegates here. The store catches
     * exceptions from its provider calls, so a failed read returns the default passed in and a
     * failed write is dropped without notice.
     */
    private val store = SettingsStore(context)

    /**
     * The keys and prefixes come from StringFog.decrypt and are computed once, when the companion
     * is first used. Every stored key starts with one of them, so changing any of them makes
     * values already stored under the old key unreachable.
     */
    companion object MaterialSettingsCompanion {
        private val materialConfigKeyPrefix = StringFog.decrypt("")

        private val backupMaterialConfigKeyPrefix = StringFog.decrypt("")

        private val functionConfigKeyPrefix = StringFog.decrypt("")

        private val backupFunctionConfigKeyPrefix =
            StringFog.decrypt("")
        private val commonResConfigKey = StringFog.decrypt("")
        private val switchKeyPrefix = StringFog.decrypt("")
        private val lastSwitchConfigUpdateTimeKey =
            StringFog.decrypt("")
        private val switchConfigLastRequestTimeKey =
            StringFog.decrypt("")
        private val switchConfigRequestTimesKey =
            StringFog.decrypt("")
        private val switchConfigErrorCodeKey =
            StringFog.decrypt("")
        private val functionConfigUpdateTimeKeyPrefix =
            StringFog.decrypt("")

        private val functionConfigLastRequestTimeKeyPrefix =
            StringFog.decrypt("")

        private val functionConfigRequestTimesKeyPrefix =
            StringFog.decrypt("")

        private val functionConfigErrorCodeKeyPrefix =
            StringFog.decrypt("")

        private val lastVersionCodeKey = StringFog.decrypt("")
        private val currentVersionCodeKey =
            StringFog.decrypt("")

        private val switchConfigUpdateServerTimestampKey =
            StringFog.decrypt("")
        private val switchConfigVersionTimestampKey =
            StringFog.decrypt("")
        private val switchConfigConfigTimestampKey =
            StringFog.decrypt("")

        private val functionConfigUpdateServerTimestampKeyPrefix =
            StringFog.decrypt("")

        private val functionConfigVersionTimestampKeyPrefix =
            StringFog.decrypt("")

        private val functionConfigConfigTimestampKeyPrefix =
            StringFog.decrypt("")

        private val materialConfigUpdateServerTimestampKeyPrefix =
            StringFog.decrypt("")

        private val materialConfigVersionTimestampKeyPrefix =
            StringFog.decrypt("")

        private val materialConfigConfigTimestampKeyPrefix =
            StringFog.decrypt("")

        private val autoCacheRecordKeyPrefix =
            StringFog.decrypt("")

        private val allowPersonalizedMaterialKey =
            StringFog.decrypt("")

        private val switchReferrerKey = StringFog.decrypt("")
        private val armadaVersionCodeKey = StringFog.decrypt("")

        private val materialLifeKey = StringFog.decrypt("")
        private val aliveTimeKey = StringFog.decrypt("")
        private val lastRequestTimeKeyPrefix = StringFog.decrypt("")
        private val platformRequestsKeyPrefix = StringFog.decrypt("")
        private val policyKey = StringFog.decrypt("")
        private val policyUpdateTimeKey = StringFog.decrypt("")

        // These are the values setSwitch is meant to receive. getSwitch returns 0, which equals
        // switchOff, when nothing has been stored.
        const val switchOn = 1
        const val switchOff = 0

        // No method of this class reads or writes these state codes; they are only public
        // constants on the companion.
        const val stateReady = 2
        const val stateFailed = 3
        const val stateLoading = 1
        const val stateNone = 0
        const val stateUnknown = -1
    }

    override fun getCommonResConfig(): String? {
        // Returns null both when the config was never set and when the store read fails.
        return store.getString(commonResConfigKey, null)
    }

    override fun setCommonResConfig(value: String?) {
        store.putString(commonResConfigKey, value)
    }

    override fun getSwitchReferrer(): String? {
        return store.getString(
            switchReferrerKey,
            null
        )
    }

    override fun setSwitchTransBack(transBack: String?) {
        // do nothing
    }

    override fun getSwitchTransBack(): String? {
        return null
    }

    override fun setSwitchReferrer(referer: String?) {
        store.putString(switchReferrerKey, referer)
    }

    /**
     * The switch config update time, request time, request count and error code each have one
     * fixed key and all read back as 0 until first set, so a stored 0 cannot be told apart from an
     * unset value.
     */
    override fun getLastSwitchConfigUpdateTime(): Long {
        return store.getLong(lastSwitchConfigUpdateTimeKey, 0)
    }

    override fun setLastSwitchConfigUpdateTime(time: Long) {
        store.putLong(lastSwitchConfigUpdateTimeKey, time)
    }

    override fun getSwitchConfigLastRequestTime(): Long {
        return store.getLong(switchConfigLastRequestTimeKey, 0)
    }

    override fun setSwitchConfigLastRequestTime(time: Long) {
        store.putLong(switchConfigLastRequestTimeKey, time)
    }


    override fun getSwitchConfigRequestTimes(): Int {
        return store.getInt(switchConfigRequestTimesKey, 0)
    }

    override fun setSwitchConfigRequestTimes(times: Int) {
        store.putInt(switchConfigRequestTimesKey, times)
    }

    override fun getSwitchConfigErrorCode(): Int {
        return store.getInt(switchConfigErrorCodeKey, 0)
    }

    override fun setSwitchConfigErrorCode(code: Int) {
        store.putInt(switchConfigErrorCodeKey, code)
    }

    /**
     * Current and last version codes are kept under separate keys, and nothing here copies one to
     * the other, so moving the current code to last takes two setter calls.
     */
    override fun getCurrentVersionCode(): String? {
        return store.getString(currentVersionCodeKey, null)
    }

    override fun setCurrentVersionCode(versionCode: String?) {
        return store.putString(currentVersionCodeKey, versionCode)
    }

    override fun getLastVersionCode(): String? {
        return store.getString(lastVersionCodeKey, null)
    }

    override fun setLastVersionCode(versionCode: String?) {
        return store.putString(lastVersionCodeKey, versionCode)
    }

    /**
     * The three switch config timestamps are independent longs that each default to 0; setting one
     * leaves the other two unchanged.
     */
    override fun getSwitchConfigUpdateServerTimestamp(): Long {
        return store.getLong(switchConfigUpdateServerTimestampKey, 0)
    }

    override fun setSwitchConfigUpdateServerTimestamp(time: Long) {
        store.putLong(switchConfigUpdateServerTimestampKey, time)
    }

    override fun getSwitchConfigVersionTimestamp(): Long {
        return store.getLong(switchConfigVersionTimestampKey, 0)
    }

    override fun setSwitchConfigVersionTimestamp(time: Long) {
        store.putLong(switchConfigVersionTimestampKey, time)
    }

    override fun getSwitchConfigConfigTimestamp(): Long {
        return store.getLong(switchConfigConfigTimestampKey, 0)
    }

    override fun setSwitchConfigConfigTimestamp(time: Long) {
        store.putLong(switchConfigConfigTimestampKey, time)
    }

    /**
     * @return 返回 -1 标识未设置过
     */
    override fun getAllowPersonalizedMaterial(): Int {
        return store.getInt(allowPersonalizedMaterialKey, -1)
    }

    /**
     * Any Int is stored as given. Storing -1 makes the value read back as never set, because the
     * getter uses -1 as its default.
     */
    override fun setAllowPersonalizedMaterial(allow: Int) {
        store.putInt(allowPersonalizedMaterialKey, allow)
    }

    /**
     * Reads the key written by setArmadaVersionCode and returns 0 before that setter has ever run.
     */
    override fun getLastArmadaVersionCode(): Int {
        return store.getInt(armadaVersionCodeKey, 0)
    }

    /**************************material**start**************************/

    override fun setMaterialConfig(materialType: Int, config: String) {
        // The key is the material prefix, the separator from buildKey and the type, so type 5 is
        // stored under prefix + separator + "5". The backup config uses its own prefix, so a main
        // and a backup config can both be held for one type.
        store.putString(buildKey(materialConfigKeyPrefix, materialType), config)
    }

    override fun getMaterialConfig(materialType: Int): String? {
        return store.getString(buildKey(materialConfigKeyPrefix, materialType), null)
    }

    override fun setBackupMaterialConfig(materialType: Int, config: String) {
        store.putString(buildKey(backupMaterialConfigKeyPrefix, materialType), config)
    }

    override fun getBackupMaterialConfig(materialType: Int): String? {
        return store.getString(buildKey(backupMaterialConfigKeyPrefix, materialType), null)
    }

    /**************************material**end**************************/

    /**************************function**start**************************/

    override fun setFunctionConfig(functionType: Int, config: String) {
        // Function config keys join the prefix and the type directly, without the separator
        // buildKey inserts, so function type 12 is stored under prefix + "12" and these keys
        // differ in shape from the buildKey ones.
        store.putString(functionConfigKeyPrefix + functionType, config)
    }

    override fun getFunctionConfig(functionType: Int): String? {
        return store.getString(functionConfigKeyPrefix + functionType, null)
    }

    override fun setBackupFunctionConfig(functionType: Int, config: String) {
        store.putString(backupFunctionConfigKeyPrefix + functionType, config)
    }

    override fun getBackupFunctionConfig(functionType: Int): String? {
        return store.getString(backupFunctionConfigKeyPrefix + functionType, null)
    }

    /**************************function**end**************************/

    /**
     * 设置物料的开启状态
     * @see switchOff
     * @see switchOn
     */
    override fun setSwitch(materialType: Int, status: Int) {
        store.putInt(buildKey(switchKeyPrefix, materialType), status)
    }

    override fun getSwitch(materialType: Int): Int {
        // A material type that was never set, or whose read fails, returns 0, the value of
        // switchOff, so every type counts as off until a value is stored.
        return store.getInt(buildKey(switchKeyPrefix, materialType), 0)
    }

    override fun setFunctionConfigUpdateTime(functionType: Int, time: Long) {
        // Each per-function-type tracking value uses its own prefix through buildKey, so one
        // function type keeps separate update time, request time, request count, error code and
        // three timestamps, each reading 0 until set.
        store.putLong(buildKey(functionConfigUpdateTimeKeyPrefix, functionType), time)
    }

    override fun getFunctionConfigUpdateTime(functionType: Int): Long {
        return store.getLong(
            buildKey(functionConfigUpdateTimeKeyPrefix, functionType),
            0
        )
    }

    override fun setFunctionConfigLastRequestTime(functionType: Int, time: Long) {
        store.putLong(
            buildKey(functionConfigLastRequestTimeKeyPrefix, functionType),
            time
        )
    }

    override fun getFunctionConfigLastRequestTime(functionType: Int): Long {
        return store.getLong(
            buildKey(functionConfigLastRequestTimeKeyPrefix, functionType),
            0
        )
    }

    override fun setFunctionConfigRequestTimes(functionType: Int, times: Int) {
        store.putInt(
            buildKey(functionConfigRequestTimesKeyPrefix, functionType),
            times
        )
    }

    override fun getFunctionConfigRequestTimes(functionType: Int): Int {
        return store.getInt(
            buildKey(functionConfigRequestTimesKeyPrefix, functionType),
            0
        )
    }

    override fun setFunctionConfigErrorCode(functionType: Int, code: Int) {
        store.putInt(
            buildKey(functionConfigErrorCodeKeyPrefix, functionType),
            code
        )
    }

    override fun getFunctionConfigErrorCode(functionType: Int): Int {
        return store.getInt(
            buildKey(functionConfigErrorCodeKeyPrefix, functionType),
            0
        )
    }

    override fun setFunctionConfigUpdateServerTimestamp(functionType: Int, time: Long) {
        store.putLong(
            buildKey(functionConfigUpdateServerTimestampKeyPrefix, functionType),
            time
        )
    }

    override fun getFunctionConfigUpdateServerTimestamp(functionType: Int): Long {
        return store.getLong(
            buildKey(functionConfigUpdateServerTimestampKeyPrefix, functionType),
            0
        )
    }

    override fun setFunctionConfigVersionTimestamp(functionType: Int, time: Long) {
        store.putLong(
            buildKey(functionConfigVersionTimestampKeyPrefix, functionType),
            time
        )
    }

    override fun getFunctionConfigVersionTimestamp(functionType: Int): Long {
        return store.getLong(
            buildKey(functionConfigVersionTimestampKeyPrefix, functionType),
            0
        )
    }

    override fun setFunctionConfigConfigTimestamp(functionType: Int, time: Long) {
        store.putLong(
            buildKey(functionConfigConfigTimestampKeyPrefix, functionType),
            time
        )
    }

    override fun getFunctionConfigConfigTimestamp(functionType: Int): Long {
        return store.getLong(
            buildKey(functionConfigConfigTimestampKeyPrefix, functionType),
            0
        )
    }

    /**
     * The functionType argument is joined with a material timestamp prefix, so these values stay
     * apart from the function timestamps stored for the same number.
     */
    override fun setMaterialConfigUpdateServerTimestamp(functionType: Int, time: Long) {
        store.putLong(
            buildKey(materialConfigUpdateServerTimestampKeyPrefix, functionType),
            time
        )
    }

    override fun getMaterialConfigUpdateServerTimestamp(functionType: Int): Long {
        return store.getLong(
            buildKey(materialConfigUpdateServerTimestampKeyPrefix, functionType),
            0
        )
    }

    override fun setMaterialConfigVersionTimestamp(functionType: Int, time: Long) {
        store.putLong(
            buildKey(materialConfigVersionTimestampKeyPrefix, functionType),
            time
        )
    }

    override fun getMaterialConfigVersionTimestamp(functionType: Int): Long {
        return store.getLong(
            buildKey(materialConfigVersionTimestampKeyPrefix, functionType),
            0
        )
    }

    override fun setMaterialConfigConfigTimestamp(functionType: Int, time: Long) {
        store.putLong(
            buildKey(materialConfigConfigTimestampKeyPrefix, functionType),
            time
        )
    }

    override fun getMaterialConfigConfigTimestamp(functionType: Int): Long {
        return store.getLong(
            buildKey(materialConfigConfigTimestampKeyPrefix, functionType),
            0
        )
    }

    override fun setAutoCacheRecord(materialType: Int, json: String) {
        // Like function configs, auto-cache records join prefix and material type without a
        // separator.
        store.putString(autoCacheRecordKeyPrefix + materialType, json)
    }

    override fun getAutoCacheRecord(materialType: Int): String? {
        return store.getString(autoCacheRecordKeyPrefix + materialType, null)
    }

    override fun setArmadaVersionCode(versionCode: Int) {
        store.putInt(armadaVersionCodeKey, versionCode)
    }

    override fun clearArmadaConfig() {
        // The host context comes from ArmadaManager instead of the store; if it is null, the
        // method returns without changing anything.
        val context = ArmadaManager.sHostContext
        val preferences = context?.getSharedPreferences(StringFog.decrypt(""), Context.MODE_PRIVATE)
        if (preferences != null) {
            try {
                // Only keys starting with the material config prefix are removed; switches,
                // function configs and other values stay unless their keys share that prefix. The
                // matching keys are collected into a set first, then removed in one editor and
                // written asynchronously by apply().
                val allKey =
                    preferences.all.keys.filter { it.startsWith(materialConfigKeyPrefix) }.toHashSet()
                with(preferences.edit()) {
                    allKey.forEach { remove(it) }
                    apply()
                }
            } catch (e: Exception) {
                // Any failure while reading or editing preferences is printed and swallowed, so a
                // partial or failed clear is not reported to the caller.
                e.printStackTrace()
            }
        }
    }

    /**
     * Starts from the prefix and appends the separator and then each name's toString in order, so
     * buildKey(p, 3) gives p + separator + "3" and buildKey(p, "a", 3) gives p + separator + "a" +
     * separator + "3". With no names the prefix alone is returned.
     */
    private fun buildKey(prefix: String, vararg names: Any): String {
        var key = prefix
        names.forEach {
            key += (StringFog.decrypt("") + it.toString())
        }
        return key
    }

    override fun readMaterialLife(): String? {
        // The material life JSON is one string under a fixed key; null means it was never saved or
        // could not be read.
        return store.getString(materialLifeKey, null)
    }

    override fun saveMaterialLife(json: String) {
        store.putString(materialLifeKey, json)
    }

    override fun setAliveTime(time: Long) {
        // setAliveTime and getLastAliveTime share one key, so the getter returns the most recently
        // set time, or 0.
        store.putLong(aliveTimeKey, time)
    }

    override fun getLastAliveTime(): Long {
        return store.getLong(aliveTimeKey, 0)
    }

    override fun setLastRequestTime(platform: String, time: Long) {
        // Each platform name gets its own key through buildKey, so platforms are told apart only
        // by their exact string; "A" and "a" are stored separately.
        return store.putLong(buildKey(lastRequestTimeKeyPrefix, platform), time)
    }

    override fun getLastRequestTime(platform: String): Long {
        return store.getLong(buildKey(lastRequestTimeKeyPrefix, platform), 0)
    }

    override fun setPlatformRequests(platform: String, json: String) {
        store.putString(buildKey(platformRequestsKeyPrefix, platform), json)
    }

    override fun getPlatformRequests(platform: String): String? {
        // Unlike most string getters here, this one defaults to an empty string, so an unset
        // platform reads as empty instead of null.
        return store.getString(buildKey(platformRequestsKeyPrefix, platform), "")
    }

    override fun setPolicy(json: String) {
        store.putString(policyKey, json)
    }

    override fun getPolicy(): String? {
        // Also defaults to an empty string instead of null when no policy is stored.
        return store.getString(policyKey, "")
    }

    override fun setPolicyUpdateTime(time: Long) {
        // The update time has its own key, so setPolicy does not change it; storing a policy and
        // its time takes two calls.
        return store.putLong(policyUpdateTimeKey, time)
    }

    override fun getPolicyUpdateTime(): Long {
        return store.getLong(policyUpdateTimeKey, 0)
    }

}
