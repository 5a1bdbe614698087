/*
 * Declares the contract for reporting data points: a named event, optionally with one typed value
 * or a parameter map, plus variants that take an extra type string, variants named for specific
 * channels, and ad lifecycle events keyed by an integer feature and an ad code. No behaviour is
 * defined here, so any ordering between init, the open calls, send and the record calls rests on
 * the implementation.
 */
package com.dorvitec.business.func.record.dp

// 上报数据点管理
interface DPManager {
    fun openActiveRecord()
    /**
     * Unlike openActiveRecord, this variant takes a record id string.
     */
    fun openRdauActiveRecord(recId: String)

    // 记录事件
    fun record(event: String)

    // 记录布尔型事件
    fun record(event: String, value: Boolean)

    // 整型事件
    fun record(event: String, value: Int)

    // 长整型
    fun record(event: String, value: Long)

    // 浮点型
    fun record(event: String, value: Float)

    // 双精度
    fun record(event: String, value: Double)

    // 字符串
    fun record(event: String, value: String)

    fun init()

    /**
     * These overloads mirror the single-value record overloads, with a leading type string added.
     */
    fun recordByType(type: String, event: String, value: Boolean)

    fun recordByType(type: String, event: String, value: Int)

    fun recordByType(type: String, event: String, value: Long)

    fun recordByType(type: String, event: String, value: Float)

    fun recordByType(type: String, event: String, value: Double)

    fun recordByType(type: String, event: String, value: String)

    /**
     * The map is a MutableMap, so an implementation is able to change the caller's map; pass a
     * copy if the map is reused afterwards.
     */
    fun record(event: String,params:MutableMap<String,Any>)

    fun recordByType(type: String, event: String, params:MutableMap<String,Any>)

    fun recordForFirebase(event: String, value: String)
    fun recordForFirebase(event: String, params: MutableMap<String, Any>)

    fun recordForFirebase(event: String)


    /**
     * These overloads share their parameter lists with the record overloads and differ from them
     * only by name.
     */
    fun recordNoFireBase(event: String, value: Boolean)

    fun recordNoFireBase(event: String, value: Int)

    fun recordNoFireBase(event: String, value: Long)

    fun recordNoFireBase(event: String, value: Float)

    fun recordNoFireBase(event: String, value: Double)

    fun recordNoFireBase(event: String, value: String)

    fun recordNoFireBase(event: String, params:MutableMap<String,Any>)

    fun recordForAppsflyer(event: String)

    /**
     * Here params is a read-only Map and may be null, unlike every other map parameter in this
     * interface.
     */
    fun recordForAppsflyer(event: String, params:Map<String,Any>?)

    fun recordForR(
        event: String,
        reportParam:MutableMap<String,Any>
    )

    fun doTest()
    fun send()

    fun recordTriggerPV(triggerCode: Int, triggerPv: Int)
    fun recordTriggerPV(triggerCode: Int,params:MutableMap<String,Any>, triggerPv: Int)

    fun recordADFeaturePv(feature: Int)
    fun recordADFeaturePv(feature: Int,params: MutableMap<String, Any>)

    fun recordADShouldShow(feature: Int, adCode: String)

    fun recordADShouldShow(feature: Int,params: MutableMap<String, Any>, adCode: String)

    /**
     * The Unique variants have the same parameters as recordADShouldShow, so the difference lies
     * only in the implementation.
     */
    fun recordADShouldShowUnique(feature: Int, adCode: String)

    fun recordADShouldShowUnique(feature: Int,params: MutableMap<String, Any>, adCode: String)

    /**
     * showAdCode defaults to null; in Kotlin an override cannot redeclare a default, so this null
     * default applies to every implementation.
     */
    fun recordADShown(feature: Int, adCode: String, showAdCode: String? = null)

    fun recordADShown(feature: Int,params: MutableMap<String, Any>, adCode: String, showAdCode: String? = null)
    fun recordADShownUnique(feature: Int, adCode: String, showAdCode: String? = null)
    fun recordADShownUnique(feature: Int,params: MutableMap<String, Any>, adCode: String, showAdCode: String? = null)

    fun recordADClick(feature: Int, adCode: String, showAdCode: String? = null)

    fun recordADClick(feature: Int,params: MutableMap<String, Any>, adCode: String, showAdCode: String? = null)
    fun recordADClose(feature: Int, adCode: String, showAdCode: String? = null)
    fun recordADClose(feature: Int,params: MutableMap<String, Any>, adCode: String, showAdCode: String? = null)
    fun recordADLoadFail(feature: Int, adCode: String)
    fun recordADLoadFail(feature: Int,params: MutableMap<String, Any>, adCode: String)
}
