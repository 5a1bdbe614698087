/*
 * onCreate passes the launch intent to both push handlers before the splash starts.
 * SplashCounterMaterial calls back through this activity as its OnFinishListener, and onFinish
 * then moves on and closes the launcher.
 */
package com.dorvitec.business.base

import android.content.Intent
import android.os.Bundle
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.func.material.enterskip.OnFinishListener
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.wwkk
import com.utility.push.PushMgr

/** The launch screen: hands a notification click on, shows the enter-skip splash, then a deferred deep link or the main screen. */
open class WKBaseLaunchActivity : WKBaseActivity(), OnFinishListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // both kinds of push open the launcher from their notifications
        FPushUtil.handleIntent(this, intent)
        PushMgr.getIns().handleNotificationClickEvent(this, intent) {}
        // init must run before view is read; with no view, the activity sets no content of its
        // own.
        SplashCounterMaterial.INSTANCE.init(this, this)
        SplashCounterMaterial.INSTANCE.view?.let { setContentView(it) }
    }

    override fun onFinish() {
        // Guards against a second onFinish after the activity is already finishing, which would
        // otherwise start a second main screen.
        if (isFinishing) return
        // When the deferred deep link is handled, the main screen is not started; either way this
        // activity finishes.
        if (!wwkk.applink().handleDeferredDeepLink(this)) {
            startActivity(Intent(this, WKBaseMainBaseActivity::class.java))
        }
        finish()
    }
}
