/*
 * Sends AppsFlyer events through wwkk's data-point recorder and gates them with time stamps kept
 * in SharePreUtils. The active event goes out at most once per rolling 24 hours, and each of the
 * two retention events goes out once ever. Every key reads 0 when unset, and the checks treat 0 as
 * never happened.
 */
package com.dorvitec.business.func.appsflyer

import com.appsflyer.AppsFlyerLib
import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk

// AppsFlyer 初始化与留存事件
object AppsflyerRecorder {
    private val DEV_KEY = StringFog.decrypt("")
    private val EVENT_ACTIVE = StringFog.decrypt("")
    private val EVENT_LOYAL_USER = StringFog.decrypt("")
    private val EVENT_LOYAL_USER_REAL = StringFog.decrypt("")
    /**
     * 86,400,000 ms. All gaps are measured from stored time stamps, not by calendar day.
     */
    private const val DAY = 24 * 60 * 60 * 1000L

    fun init() {
        val app = wwkk.app()
        AppsFlyerLib.getInstance().setDebugLog(wwkk.isDebug)
        AppsFlyerLib.getInstance().init(DEV_KEY, WKAppsFlyerConversionListener(), app)
        AppsFlyerLib.getInstance().startTracking(app)
    }

    // 每天最多一次活跃事件
    fun activate() {
        val now = System.currentTimeMillis()
        // The key stores the next allowed time, not the last one. An event at 10:00 blocks calls
        // until 10:00 the next day, and an unset key (0) lets the first call through.
        if (now < getTime(SharePreUtils.APPSFLYER_NEXT_ACTIVE_TIME)) return
        SharePreUtils.getInstance().putLong(SharePreUtils.APPSFLYER_NEXT_ACTIVE_TIME, now + DAY)
        wwkk.dp().recordForAppsflyer(EVENT_ACTIVE)
    }

    // 安装次日及以后打开，记一次留存
    fun loyalUserRecord() {
        if (System.currentTimeMillis() - installTime() < DAY) return
        recordOnce(SharePreUtils.CATEGORY_RETENTION_REPORTED, EVENT_LOYAL_USER)
    }

    // 宿主认定的有效用户，记一次
    fun loyalUserRecordReal() {
        recordOnce(SharePreUtils.EFFECTIVE_OPEN, EVENT_LOYAL_USER_REAL)
    }

    fun loyalUserRecordRealIn30Days() {
        if (System.currentTimeMillis() - installTime() <= 30 * DAY) loyalUserRecordReal()
    }

    /**
     * The key holds the time of recording. It is written before the event is sent, so a send that
     * throws is not repeated.
     */
    private fun recordOnce(key: String, event: String) {
        if (getTime(key) > 0) return
        SharePreUtils.getInstance().putLong(key, System.currentTimeMillis())
        wwkk.dp().recordForAppsflyer(event)
    }

    private fun installTime(): Long {
        // The first call stores the current time, so the first check ever sees a gap under a DAY
        // and records nothing.
        if (getTime(SharePreUtils.FIRST_INSTALL_TIME) == 0L) {
            SharePreUtils.getInstance().putLong(SharePreUtils.FIRST_INSTALL_TIME, System.currentTimeMillis())
        }
        return getTime(SharePreUtils.FIRST_INSTALL_TIME)
    }

    private fun getTime(key: String): Long = SharePreUtils.getInstance().getLong(key, 0)
}
