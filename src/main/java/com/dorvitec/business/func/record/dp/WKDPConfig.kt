/*
 * Provides DPRecorder with its settings by overriding IDPConfig, reading most values live from
 * wwkk, DavinciHelper, ServerLocator, ConfigManager and TrustUtils on each call. An invalid token
 * triggers a new activation, and crashes go to Firebase Crashlytics. Two timings are overridden:
 * the apps info interval while GDPR data collection is enabled, and the forced upload interval
 * within the first hour after the last activation.
 */
package com.dorvitec.business.func.record.dp

import com.beauty.shooting.girl.StringFog
import com.cloud.us.core.IDPConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.nip.p.TrustMeta
import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.wwkk

import java.util.Locale
import java.util.concurrent.TimeUnit

class WKDPConfig : IDPConfig() {
    override fun getToken(): String? {
        return wwkk.getToken()
    }

    override fun isDebugMode(): Boolean {
        return wwkk.isDebug
    }

    override fun onTokenInvalid() {
        // Responds to a rejected token by running Activator.activate.
        Activator.getInstance(wwkk.app().applicationContext).activate()
    }

    override fun getHttpPort(): Int {
        return DavinciHelper.getServerPort(false)
    }

    override fun getHttpsPort(): Int {
        return DavinciHelper.getServerPort(true)
    }

    override fun getServerAddress(): String {
        return ServerLocator.getServerAddress()
    }

    override fun getInfoInterval(level: Int): Int {
        // Only level INFO_APPS (3) is shortened to 1, and only while GDPR collection is enabled;
        // every other level keeps the base interval.
        return if ((wwkk.gdprV2().isDPCollectEnabled()) && level == INFO_APPS) {
            INTERVAL_INFO_APPS
        } else {
            super.getInfoInterval(level)
        }
    }


    override fun recordCrash(tag: String?, throwable: Throwable?) {
        // A null throwable is ignored, and the tag is not used.
        throwable?.let { FirebaseCrashlytics.getInstance().recordException(it) }
    }

    override fun onStrategyUpdate(failed: Boolean) {
    }

    override fun getForceUploadInterval(): Long {
        // Example: an activation 20 minutes ago gives a 5,000 ms forced interval; one 2 hours ago
        // falls back to the base value.
        return if (lessThanOneHourSinceLastActivation()) {
            MIN_REAL_TIME_UPLOAD_INTERVAL_PER_SEND
        } else {
            super.getForceUploadInterval()
        }
    }

    private fun lessThanOneHourSinceLastActivation(): Boolean {
        val currentTime = System.currentTimeMillis()
        // A missing timestamp reads as 0, so diff is the whole current epoch time, far above one
        // hour, and the check is false.
        val lastActivationTime =
            SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0)
        val diff = currentTime - lastActivationTime
        if (wwkk.isDebug) {
            wwkk.log(
                StringFog.decrypt(""), String.format(
                    Locale.US,
                    StringFog.decrypt(""),
                    currentTime,
                    lastActivationTime,
                    diff
                )
            )
        }
        // diff > 0 rejects a stored time in the future, such as after the clock moved back;
        // exactly 3,600,000 ms still counts as within the hour.
        return diff > 0 && diff <= REAL_TIME_USE_UPLOAD_INTERVAL
    }


    override fun getTrustMeta(): TrustMeta {
        return TrustUtils.getMetaFromAccount();
    }

    override fun getStrategyFileContent(): String {
        // A missing config gives an empty string instead of null.
        return ConfigManager.getConfig(StringFog.decrypt("")) ?: ""
    }

    override fun getAlarmInterval(): Long {
        // Ten minutes, which is 600,000 ms.
        return TimeUnit.MINUTES.toMillis(10)
    }


    companion object {
        private val INFO_APPS = 3
        private val INTERVAL_INFO_APPS = 1

        private val REAL_TIME_USE_UPLOAD_INTERVAL = TimeUnit.HOURS.toMillis(1)
        private val MIN_REAL_TIME_UPLOAD_INTERVAL_PER_SEND = TimeUnit.SECONDS.toMillis(5)
    }
}
