/*
 * Connects the app to the Opa push library. init builds the preference and platform adapters,
 * hands them to Opa, and registers a logger, a receiver for one data type, a notification-click
 * listener and an activation listener before starting Opa. Incoming events and clicks go first to
 * optional app-supplied hooks and otherwise to the default handling. An FCM token is bound through
 * OpaHelper when a user id is set, when activation reports a token, or when a token already exists
 * at start-up. Show and click records go to OpaHelper when push metadata is present and always to
 * wwkk.dp().
 */
package com.dorvitec.business.func.opa

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.beauty.shooting.girl.StringFog
import com.cloud.basic.log.SimpleLoggerFactory
import com.cloud.basic.log.TLog
import com.cloud.opa.Opa
import com.cloud.opa.OpaHelper
import com.cloud.opa.OpaMigrate
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.nip.e.ActStatus
import com.nip.e.BindType
import com.nip.e.Channel
import com.nip.e.DataType
import com.nip.e.EdStatus
import com.nip.s.LogLevel
import com.nip.s.PushMeta
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

/**
 * The private constructor means instances come only from registerInstance.
 */
class OpaManagerImpl private constructor() : OpaManager {

    /**
     * Both adapters stay null until init runs, so the safe calls in getUserId and setUserId do
     * nothing before then.
     */
    private var mPlatform: PlatformImpl? = null
    private var mPreference: PreferenceImpl? = null
    private var mOpaMessageReceiver: OpaManager.OpaMessageReceiver? = null
    /**
     * initPush reads this only once, so it affects the branch switch only if it is set before
     * init.
     */
    private var mOpaMigrationManager: OpaManager.OpaMigrateManager? = null
    private var testServerEnabled = false
    /**
     * When true, processFCMMixData acts on intents; it can be turned off through
     * enableAutoProcessFCMMixDataInBaseActivity.
     */
    private var mAutoProcessFCMMixDataInBaseActivityEnabled = true
    private var mNotificationClickListener: OpaManager.NotificationClickListener? = null
    override fun isTestServerEnabled(): Boolean {
        return testServerEnabled
    }

    override fun getUserId(): String {
        // runCatching turns a failing read into null, and the elvis turns a null read into an
        // empty string, so callers never get null.
        return kotlin.runCatching { mPreference?.get(StringFog.decrypt(""), "") }.getOrNull() ?: ""
    }

    override fun setUserId(userId: String?) {
        // A null userId skips storing, but the token is still bound with CREATE and activation is
        // still reported.
        userId?.let {
            mPreference?.put(StringFog.decrypt(""), userId)
        }
        bindToken(BindType.CREATE)
        OpaHelper.onActivateSuccess()
    }

    override fun init() {
        mPreference = PreferenceImpl(wwkk.app())
        mPlatform = PlatformImpl()
        Opa.getInstance().initPlatform(mPlatform)
        Opa.getInstance().initPreference(mPreference)
        initPush()
    }

    private fun initPush() {
        TLog.registerLogger(
            SimpleLoggerFactory.createSimpleLogger(
                object : TLog.ISimpleLogger {
                    override fun print(logLevel: LogLevel, tag: String, msg: String) {
                        // Log lines are printed only in debug builds; otherwise the logger drops
                        // everything.
                        if (wwkk.isDebug) Log.v(StringFog.decrypt("") + logLevel, tag + StringFog.decrypt("") + msg)
                    }
                })
        )
        OpaHelper.registerTypesAndListener(
            arrayOf(DataType.RECOMMEND_ANDROID_PUSH_SCHEMA_V1),
            object : OpaHelper.Receiver {
                override fun onNewEvent(meta: PushMeta, data: Any) {
                    wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + data)
                    mOpaMessageReceiver?.let {
                        // A receiver that returns true consumes the event and skips the default
                        // SHOW handling below.
                        if (it.onMessageReceiver(meta, data)) return
                    }
                    WKBaseOpaHandler.handleOpaMessage(
                        wwkk.app().applicationContext,
                        meta,
                        data,
                        WKBaseOpaHandler.HandleType.SHOW
                    )
                }
            })
        OpaHelper.setNotificationClickListener(object : OpaHelper.NotificationClickListener {
            override fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info? {
                // A non-null result from the app listener wins. A missing listener or a null
                // result falls through to the default click processing.
                mNotificationClickListener?.onClickNotification(meta, data)?.let { return it }
                return processNotificationClick(meta, data)
            }
        })
        mOpaMigrationManager?.let {
            OpaMigrate.onMigratePushBranchSwitch(
                it.currentBranchSwitch
            )
        }

        // All listeners above are registered before Opa.start is called.
        Opa.start()
        Activator.getInstance(wwkk.app().applicationContext)
            .registerActivateListener(object : Activator.OnTokenAvailable {
                override fun onTokenAvailable(token: String) {
                    bindToken(BindType.TIMELY)
                    OpaHelper.onActivateSuccess()
                }

            })
        // Covers a token that already exists at start-up, in addition to the activation callback
        // above.
        if (TokenProvider.checkToken(wwkk.app())) {
            bindToken(BindType.TIMELY)
        }
    }


    override fun setOpaMessageReceiver(receiver: OpaManager.OpaMessageReceiver) {
        mOpaMessageReceiver = receiver
    }

    override fun setOpaMigrateManager(opaMigrateManager: OpaManager.OpaMigrateManager) {
        mOpaMigrationManager = opaMigrateManager
    }

    override fun processFCMMixData(intent: Intent) {
        // When disabled, the intent is ignored entirely.
        if (mAutoProcessFCMMixDataInBaseActivityEnabled) {
            kotlin.runCatching {
                intent.getStringExtra(StringFog.decrypt(""))
            }.getOrNull().let {
                // The payload extra is passed on only when the first extra equals the expected
                // marker. A failed or missing read gives null and is handled like any other
                // mismatch.
                if (StringFog.decrypt("") == it) {
                    kotlin.runCatching {
                        intent.getStringExtra(StringFog.decrypt(""))
                    }.getOrNull()?.let {
                        OpaHelper.processThirdPartyClickData(it)
                    }
                }
            }
        }
    }

    override fun processNotificationClick(meta: PushMeta, data: Any): ActStatus.Info? {
        // The CLICK handling always runs, whether or not an action status is returned afterwards.
        WKBaseOpaHandler.handleOpaMessage(
            wwkk.app().applicationContext,
            meta,
            data,
            WKBaseOpaHandler.HandleType.CLICK
        )
        WKBaseOpaHandler.getActionFromSchema(data)?.let {
            // An action status is returned only when the schema action has a type and a non-empty
            // URL. For example, an action with a type but an empty URL yields null.
            if (it.hasActionType() && it.hasActionUrl() && !TextUtils.isEmpty(it.actionUrl)) {
                return OpaAction.convert(it.actionType).actStatusInfo
            }
        }
        return null
    }

    override fun enableAutoProcessFCMMixDataInBaseActivity(enabled: Boolean) {
        mAutoProcessFCMMixDataInBaseActivityEnabled = enabled
    }

    override fun setNotificationClickListener(listener: OpaManager.NotificationClickListener) {
        mNotificationClickListener = listener
    }

    override fun recordShow(status: EdStatus, info: EdStatus.Info?, meta: PushMeta?) {
        // OpaHelper gets the record only when metadata exists. The local map below is recorded in
        // both cases and carries a boolean that tells whether metadata was present.
        if (meta != null) {
            OpaHelper.recordShow(status, info, meta)
        }
        val map = hashMapOf<String, Any>(StringFog.decrypt("") to status.content)
        info?.let {
            map.put(StringFog.decrypt(""), it.content)
        }
        if (meta == null) {
            map.put(StringFog.decrypt(""), false)
        } else {
            map.put(StringFog.decrypt(""), true)
            map.put(StringFog.decrypt(""), meta.batchId)
            map.put(StringFog.decrypt(""), meta.custom)
            map.put(StringFog.decrypt(""), meta.dataType)
            map.put(StringFog.decrypt(""), meta.pushChannel)
            map.put(StringFog.decrypt(""), meta.pushId)
            map.put(StringFog.decrypt(""), meta.pushSource)
        }
        wwkk.dp().record(DPConst.OPA_PUSH_SHOW, map)
    }

    override fun recordClick(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?) {
        // Same pattern as recordShow, recorded under the click event name.
        if (meta != null) {
            OpaHelper.recordClick(status, info, meta)
        }
        val map = hashMapOf<String, Any>(StringFog.decrypt("") to status.content)
        info?.let {
            map.put(StringFog.decrypt(""), it.content)
        }
        if (meta == null) {
            map.put(StringFog.decrypt(""), false)
        } else {
            map.put(StringFog.decrypt(""), true)
            map.put(StringFog.decrypt(""), meta.batchId)
            map.put(StringFog.decrypt(""), meta.custom)
            map.put(StringFog.decrypt(""), meta.dataType)
            map.put(StringFog.decrypt(""), meta.pushChannel)
            map.put(StringFog.decrypt(""), meta.pushId)
            map.put(StringFog.decrypt(""), meta.pushSource)
        }
        wwkk.dp().record(DPConst.OPA_PUSH_CLICK, map)
    }

    private fun bindToken(type: BindType) {
        var instance: FirebaseInstanceId? = null
        // An IllegalStateException from Firebase setup leaves instance null, so no token is bound.
        // Other exceptions propagate to the caller.
        try {
            FirebaseApp.initializeApp(wwkk.app())
            instance = FirebaseInstanceId.getInstance()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        instance?.let {
            OpaHelper.bindToken(Channel.FCM, it.token, null, type)
        }
    }

    override fun enableTestServer(enabled: Boolean) {
        testServerEnabled = enabled
    }

    override fun updateSwitchSetting(switches: Map<String, Int>) {
        // Passed straight to OpaHelper; getSwitchSetting reads back whatever OpaHelper currently
        // holds.
        OpaHelper.updateSwitchSetting(switches)
    }

    override fun getSwitchSetting(): Map<String, Int> {
        return OpaHelper.currentSwitchSetting
    }

    companion object {
        @Volatile
        private var instance: OpaManagerImpl? = null

        fun registerInstance() {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = OpaManagerImpl()
                    }
                }
            }
            wwkk.Ext.setOpa(instance)
        }
    }

}
