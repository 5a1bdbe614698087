/*
 * Shows a resume material when the app returns to the foreground, using a short transitional
 * activity as a cover. The singleton registers ResumeActivityLifecycleCallbacks at construction
 * and receives foreground, background and activity-start events from it. On foreground, a cached
 * material makes it remember the current activity's hash and launch WKBaseResumePreActivity. When
 * that page finishes and the remembered activity starts again, the material is shown and a new one
 * is requested. Going to the background requests material ahead of time and clears the pending
 * hash.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import androidx.lifecycle.LifecycleObserver
import com.android.fluyt.sdk.Fluyt
import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.func.material.CountDownListener
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

/**
 * 这种物料在app回到前台时展现
 */
class ResumeMaterial private constructor() : AbstractWKBaseMaterial() ,
    ResumeActivityLifecycleCallbacks.OnStatusChangeListener, LifecycleObserver {

    /**
     * 是否使能
     */
    var isEnable = false

    companion object {
        @Volatile
        private var sIns: ResumeMaterial? = null
        val instance: ResumeMaterial =
            sIns ?: synchronized(this) {
                sIns ?: ResumeMaterial().also { sIns = it }
            }
    }

    /**
     * Hash of the activity that was in front when the transitional page was launched; 0 means no
     * show is pending.
     */
    private var mResumeActivityHash = 0

    private val mLifecycleCallback = ResumeActivityLifecycleCallbacks()

    private var mMainClass: Class<*> = WKBaseMainBaseActivity::class.java
    fun setMainClass(mainClass: Class<*>) {
        this.mMainClass = mainClass
    }

    /**
     * countDownTime 倒计时时长，默认3s
     */
    internal var countDownMillis = 3000L
    internal var countDownListener: CountDownListener? = null

    init {
        mLifecycleCallback.onStatusChangeListener = this
        wwkk.app()
            .registerActivityLifecycleCallbacks(mLifecycleCallback)
    }

    /**
     * 自定义要排除的activity,即不弹出ResumeMaterial的activity列表
     */
    private val mExcludeClass = ArrayList<String>()

    /**
     * Each check returns early and only logs, so the transitional page opens only if the feature
     * is enabled, the activity is a subtype of mMainClass, it is neither excluded nor a fluyt
     * activity, and a material is cached.
     */
    override fun onApplicationForeground(activity: Activity) {
        if (!isEnable) return
        if (mMainClass.isAssignableFrom(activity.javaClass)) {
            //排除自定义的activity
            if (mExcludeClass.contains(activity.javaClass.canonicalName)) {
                wwkk.log(
                    TAG(),
                    StringFog.decrypt("")
                            + activity.javaClass.simpleName
                            + StringFog.decrypt("")
                )
                return
            }

            //排除fluyt的activity
            if (wwkk.material()
                    .isFluytActivity(activity)
            ) {
                wwkk.log(
                    TAG(),
                    StringFog.decrypt("")
                            + activity.javaClass.simpleName + StringFog.decrypt("")
                )
                return
            }

            if (isCacheMaterial()) {
                // Kept so that onActivityStarted can recognise this activity when it comes back
                // after the transitional page finishes.
                mResumeActivityHash = activity.hashCode()
                WKBaseResumePreActivity.start(wwkk.app().applicationContext)
            } else {
                wwkk.log(
                    TAG(),
                    StringFog.decrypt("")
                )
            }
        } else {
            wwkk.log(
                TAG(),
                StringFog.decrypt("") + mMainClass.simpleName
            )
        }
    }

    /**
     * Requesting here lets a material be cached before the next foreground. A shown material is
     * destroyed only for subtypes of mMainClass, and any pending show is cancelled.
     */
    override fun onApplicationBackground(activity: Activity) {
        if (!isEnable) return
        checkAndRequestMaterial()
        if (mMainClass.isAssignableFrom(activity.javaClass)) {
            destroyShownMaterial()
        }
        mResumeActivityHash = 0
    }

    /**
     * Runs for every started activity; only a hash match with the one remembered in
     * onApplicationForeground triggers showing, then a fresh request, then a reset so the show
     * happens once.
     */
    override fun onActivityStarted(activity: Activity) {
        //过渡页结束后回到原activity时展现并重新请求 resume material
        if (mResumeActivityHash == activity.hashCode()) {
            checkAndShowMaterial()
            checkAndRequestMaterial()
            mResumeActivityHash = 0
        }
    }

    /**
     * 配置文件
     */
    override var material: AccountConfig.MaterialBean? = null
        get() {
            // An explicitly set bean wins; otherwise the resume entry of the account's material
            // config is used, and a RuntimeException is thrown when neither exists.
            return field ?: wwkk.account()
                .getMaterial()
                ?.resume ?: throw RuntimeException(StringFog.decrypt(""))
        }

    private fun hasBackupConfig(): Boolean =
        Fluyt.armadaManager
            .hasBackupMaterialConfig(material!!.davinciId)


    /**
     * The initialization check runs last and overrides the network result: offline with init
     * status NONE returns the initializing status, not the network status.
     */
    private fun checkCanLoad(): String {
        val caseAdSdkSuccess =
            FluytManager.CHECK_SHOW_STATUS_SUCCESS
        var status = if (!Utils.isNetworkAvailable(
                wwkk
                    .app().applicationContext
            )
        ) FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        else caseAdSdkSuccess

        status = if (wwkk.initStatus() == null || wwkk.initStatus() ==
            wwkk.WKBaseInitStatus.NONE
        ) FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        else status
        return status
    }

    /**
     * With a backup material config only the local network and init checks apply; otherwise the
     * decision and its reason come from the fluyt manager.
     */
    override fun canLoadAd(): String {
        return if (hasBackupConfig()) checkCanLoad() else wwkk.fluyt()
            .checkCanLoadWithReason()
    }

    /**
     * 添加要排除检测的class清单
     */
    fun addExcludeActivityClass(c: Class<out Activity>) {
        // Stored by canonical name, which is the form onApplicationForeground compares against.
        mExcludeClass.add(c.canonicalName)
    }

    fun removeExcludeActivityClass(c: Class<out Activity>) {
        mExcludeClass.remove(c.canonicalName)
    }

    fun addAllExcludeActivityClasses(list: List<Class<out Activity>>?) {
        list?.let {
            // An empty list returns from the whole function; a null list does nothing.
            if (it.isEmpty()) return
            for (c in list) {
                addExcludeActivityClass(c)
            }
        }
    }
}
