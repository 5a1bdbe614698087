/*
 * Process-wide MaterialManager that registerInstance installs into wwkk.Ext, creating it lazily
 * with double-checked locking. It owns a private EnterMaterial, hands out the shared ExitMaterial
 * and ResumeMaterial instances, and lets the host set count-down times, a count-down listener and
 * the fragment for the resume page. init reads the account's material config and sets each
 * material's isEnable.
 */
package com.dorvitec.business.func.material

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.material.enter.EnterMaterial
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.impl.ArmadaBaseActivity
import com.gardavio.android.armada.impl.unity.UntTriggerActivity

class MaterialManagerImpl private constructor() : MaterialManager {
    private val mEnter = EnterMaterial()
    /**
     * The default provider gives no fragment until the host supplies one through
     * setResumeFragmentProvider.
     */
    private var mResumeFragmentProvider: ResumeFragmentProvider = object : ResumeFragmentProvider {
        override val fragment: Fragment? = null
    }

    /** Each material is enabled when the account config names a usable one; resume starts watching the app. */
    override fun init() {
        val config = wwkk.account().getMaterial()
        // A null config disables exit, resume and enterskip alike. Enter is not touched here,
        // because EnterMaterial reads its bean from the account config itself.
        exit().isEnable = usable(config?.exit)
        resume().isEnable = usable(config?.resume)
        // The ad space is set only when an enterskip bean exists. Without one the previous space
        // stays, but the next line sets isEnable to false.
        config?.enterskip?.let { SplashCounterMaterial.INSTANCE.setAdSpace(it.davinciId) }
        SplashCounterMaterial.INSTANCE.isEnable = usable(config?.enterskip)
    }

    /**
     * False for a null bean, otherwise whatever AccountConfig.isMaterialCanUse decides.
     */
    private fun usable(bean: AccountConfig.MaterialBean?) = bean != null && AccountConfig.isMaterialCanUse(bean)

    override fun enter(): EnterMaterial = mEnter

    override fun exit(): ExitMaterial = ExitMaterial.instance

    override fun resume(): ResumeMaterial = ResumeMaterial.instance

    /** The ad library's own pages. */
    override fun isFluytActivity(activity: Activity): Boolean =
        activity is ArmadaBaseActivity || activity is UntTriggerActivity

    fun getResumeFragmentProvider(): ResumeFragmentProvider = mResumeFragmentProvider

    fun setResumeFragmentProvider(provider: ResumeFragmentProvider) {
        mResumeFragmentProvider = provider
    }

    fun setExitCountDown(millis: Long) {
        exit().countDownMillis = millis
    }

    fun setResumeCountDown(millis: Long, listener: CountDownListener?) {
        resume().countDownMillis = millis
        resume().countDownListener = listener
    }

    /** Gives the resume transition page its content. */
    interface ResumeFragmentProvider {
        val fragment: Fragment?
    }

    companion object {
        @Volatile
        private var instance: MaterialManagerImpl? = null

        fun registerInstance() {
            wwkk.Ext.setMaterialManager(
                instance ?: synchronized(this) {
                    instance ?: MaterialManagerImpl().also { instance = it }
                }
            )
        }
    }
}
