/*
 * Manages the exit-screen ad material as one shared instance. Its config is read lazily from the
 * account's exit entry, or is a new typed default when that entry is absent. A main-thread handler
 * can schedule a delayed load, which runs only when nothing is cached. Direct load and show
 * requests cancel that pending load first. The dpMap getter builds reporting parameters on every
 * read, and recordFeaturePvOrShouldShow sends them. An externally set provider supplies the
 * fragment that the exit activity embeds.
 */
package com.dorvitec.business.func.material.exit

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ExitMaterial private constructor() : AbstractWKBaseMaterial() {
    /**
     * Null until setExitFragmentProvider is called, and until then exitFragment returns null.
     */
    private var mExitFragmentProvider: ExitFragmentProvider? = null
    /**
     * WKBaseExitProgressActivity.onDestroy reads this; when it is false, that activity skips
     * clearing callbacks and destroying the shown material.
     */
    internal var isEnable = false

    override var material: AccountConfig.MaterialBean? = null
        get() {
            // The value is resolved on the first read and then cached; assigning null through the
            // setter makes the next read resolve it again.
            if (field == null) {
                if (wwkk.account().material?.exit != null) {
                    field = wwkk.account().material?.exit
                } else {
                    field = AccountConfig.MaterialBean()
                    field!!.type = StringFog.decrypt("")
                }
            }
            return field
        }
        set(value) {
            field = value
        }

    internal val exitFragment: Fragment?
        get() = mExitFragmentProvider?.getExitFragment()

    companion object {
        @Volatile
        private var sInstance: ExitMaterial? = null

        // Created once when the class is initialised, guarded by double-checked locking
        val instance: ExitMaterial = sInstance ?: synchronized(this) {
            sInstance ?: ExitMaterial().also { sInstance = it }
        }
        // Shared by the companion, so delayed loads always run on the UI thread.
        private val mHandler = Handler(Looper.getMainLooper())
    }

    override fun checkAndShowMaterialAutoRequest() {
        // Removes every pending post of delayRunnable, so a delayed load cannot follow this
        // request.
        mHandler.removeCallbacks(delayRunnable)
        super.checkAndShowMaterialAutoRequest()
    }

    override fun requestMaterial(type: Int) {
        mHandler.removeCallbacks(delayRunnable)
        super.requestMaterial(type)
    }

    /**
     * Each call queues another run; repeated calls before the delay ends stack up until one of the
     * overrides above removes them.
     */
    fun checkAndRequestDelay(delayMillis: Long) {
        ExitMaterial.mHandler.postDelayed(delayRunnable, delayMillis)
    }

    private val delayRunnable = Runnable {
        if (!isCacheMaterial()) {
            // 加载物料广告
            checkAndRequestMaterial()
        }
    }

    override var dpMap: HashMap<String, Any>
        get() {
            // A new map is built on each read: a fixed type entry, then one entry that depends on
            // whether the enter material has been shown, then the mUsageMap entries, which
            // overwrite any matching keys.
            var map = hashMapOf<String, Any>()
            map[MATERIAL_TYPE] = StringFog.decrypt("")
            if (wwkk.material().enter().isShownMaterial()) {
                map[StringFog.decrypt("")] = StringFog.decrypt("")
            } else {
                map[StringFog.decrypt("")] = StringFog.decrypt("")
            }
            mUsageMap?.run {
                map.putAll(this)
            }
            return map
        }
        set(value) {
            super.dpMap = value
        }

    fun recordFeaturePvOrShouldShow() {
        // The getter never returns null, so the non-null assertion holds. The page view is
        // recorded on every call.
        val davinciId = material!!.davinciId
        wwkk.dp().recordADFeaturePv(davinciId, dpMap)

        val showStatus = canLoadAd()
        // A per-call id hashed from the token, a constant and the current time, so two calls in
        // different milliseconds get different ids.
        val shouldShowId = Utils.getStringMD5(
            wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis()
        )
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == showStatus) {
            wwkk.dp().recordADShouldShow(davinciId, dpMap, shouldShowId)
        }
    }

    fun setExitFragmentProvider(provider: ExitFragmentProvider) {
        mExitFragmentProvider = provider
    }

    /**
     * The exit activity reads this in onCreate, so a change applies from its next launch.
     */
    internal var countDownMillis = 1500L

    interface ExitFragmentProvider {
        fun getExitFragment(): Fragment?
    }
}
