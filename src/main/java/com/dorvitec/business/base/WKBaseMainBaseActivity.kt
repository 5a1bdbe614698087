/*
 * Overrides dispatchTouchEvent, so collection sees every touch before any child view can consume
 * it.
 */
package com.dorvitec.business.base

import android.view.MotionEvent
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.func.material.exit.WKBaseExitProgressActivity
import com.dorvitec.business.wwkk

/** The main screen: its touches feed the anti-cheat collector; back shows the exit material when enabled. */
open class WKBaseMainBaseActivity : WKBaseActivity() {

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // get() may return null, in which case nothing is collected.
        AntiCheatHelper.get()?.collectMainPageInfo(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        if (wwkk.material().exit().isEnable) {
            // The exit screen is started and super still runs, so this activity's usual back
            // handling also happens.
            WKBaseExitProgressActivity.start(this)
        }
        super.onBackPressed()
    }
}
