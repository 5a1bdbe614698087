// Stand-in for the maker's push platform library (com.cloud.opa): hands pushes to the registered receiver and clicks to the click listener, binds push tokens and reports shows and clicks through the platform.
package com.cloud.opa

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.nip.e.ActStatus
import com.nip.e.BindType
import com.nip.e.Channel
import com.nip.e.DataType
import com.nip.e.EdStatus
import com.nip.proto.PushProto
import com.nip.s.PushMeta

object OpaHelper {
    interface Receiver {
        fun onNewEvent(meta: PushMeta, data: Any)
    }

    interface NotificationClickListener {
        fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info?
    }

    private const val TYPE = "opa"
    private val receivers = HashMap<String, Receiver>()
    private var clickListener: NotificationClickListener? = null
    private var pendingBind: Map<String, Any>? = null
    private val switches = HashMap<String, Int>()

    val currentSwitchSetting: Map<String, Int>
        get() = synchronized(switches) { HashMap(switches) }

    @JvmStatic
    fun registerTypesAndListener(types: Array<DataType>, receiver: Receiver) {
        synchronized(receivers) { types.forEach { receivers[it.name] = receiver } }
    }

    @JvmStatic
    fun setNotificationClickListener(listener: NotificationClickListener) {
        clickListener = listener
    }

    /** A push arrived: the receiver registered for its data type gets it (a missing type means the schema type). */
    @JvmStatic
    fun dispatch(meta: PushMeta, data: Any) {
        val type = meta.dataType ?: DataType.RECOMMEND_ANDROID_PUSH_SCHEMA_V1.name
        synchronized(receivers) { receivers[type] }?.onNewEvent(meta, data)
    }

    /** A click on a notification built elsewhere: the JSON holds {meta, schema}. */
    @JvmStatic
    fun processThirdPartyClickData(json: String) {
        val o = try { JsonParser.parseString(json).asJsonObject } catch (e: Exception) { return }
        val meta = Gson().fromJson(o.get("meta"), PushMeta::class.java) ?: return
        val schema: Any = Gson().fromJson(o.get("schema"), PushProto.RecommendAndroidPushSchemaV1::class.java) ?: return
        recordClick(ActStatus.CLICK, clickListener?.onClickNotification(meta, schema), meta)
    }

    @JvmStatic
    fun recordShow(status: EdStatus, info: EdStatus.Info?, meta: PushMeta) = report("show", status.content, info?.content, meta)

    @JvmStatic
    fun recordClick(status: ActStatus, info: ActStatus.Info?, meta: PushMeta) = report("click", status.content, info?.content, meta)

    private fun report(event: String, status: String, info: String?, meta: PushMeta) {
        val map = hashMapOf<String, Any>("status" to status, "push_id" to (meta.pushId ?: ""), "batch_id" to (meta.batchId ?: ""))
        info?.let { map["info"] = it }
        Opa.getInstance().platform?.record(TYPE, event, map)
    }

    /** Keeps the token; it is reported once an activation token exists (now, or at onActivateSuccess). */
    @JvmStatic
    fun bindToken(channel: Channel, token: String?, extra: String?, type: BindType) {
        if (token.isNullOrEmpty()) return
        Opa.getInstance().preference?.put("opa_token_" + channel.name, token)
        pendingBind = mapOf("channel" to channel.name, "push_token" to token, "bind_type" to type.name, "extra" to (extra ?: ""))
        onActivateSuccess()
    }

    @JvmStatic
    fun onActivateSuccess() {
        val platform = Opa.getInstance().platform ?: return
        val bind = pendingBind ?: return
        if (platform.token.isNullOrEmpty()) return
        pendingBind = null
        platform.record(TYPE, "bind", bind + ("user" to platform.userId))
    }

    @JvmStatic
    fun updateSwitchSetting(settings: Map<String, Int>) {
        synchronized(switches) { switches.putAll(settings) }
        settings.forEach { (k, v) -> Opa.getInstance().preference?.put("opa_switch_$k", v) }
    }
}
