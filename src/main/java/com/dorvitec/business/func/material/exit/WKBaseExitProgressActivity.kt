/*
 * Shows the exit-progress screen, which embeds the exit material's fragment and asks that material
 * to show once. The screen finishes itself when a countdown of countDownMillis completes. The
 * countdown runs only while the activity is resumed: pausing disposes it, and resuming starts a
 * new one lasting mCurrentDownTimes. Back presses pass through only when PostPgObserver allows. On
 * destroy, an enabled exit material has its listeners cleared and its shown material destroyed.
 */
package com.dorvitec.business.func.material.exit

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import com.gardavio.android.armada.impl.PostPgObserver
import com.safedk.android.utils.Logger
import com.dorvitec.business.R
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.wwkk
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class WKBaseExitProgressActivity : WKBaseActivity() {
    // Only fullscreen opaque activity can request orientation in (android 8.0)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.wkbase_activity_exit_progress)
        // Both values start equal; the countdown then lowers mCurrentDownTimes.
        mDownTimes = wwkk.material().exit().countDownMillis
        mCurrentDownTimes = mDownTimes

        val exitFragment = wwkk.material().exit().exitFragment

        // With no provider, nothing is added and the container stays empty.
        exitFragment?.let {
            supportFragmentManager.beginTransaction().add(R.id.fl_container, it).commit()
        }
        mBlocker = PostPgObserver(this)
    }

    /**
     * Stays true across resumes, so checkAndShowMaterial runs only on this instance's first
     * onResume.
     */
    private var mAdShown = false

    override fun onDestroy() {
        super.onDestroy()
        if (wwkk.material().exit().isEnable) {
            wwkk.material().exit().setCloseListener(null)
            wwkk.material().exit().showCallback = null

            wwkk.material().exit().destroyShownMaterial()
        }
    }

    private lateinit var mBlocker: PostPgObserver
    private var mDisposed: Disposable? = null

    override fun onResume() {
        super.onResume()
        downTimes()
        if (!mAdShown) {
            wwkk.material().exit().checkAndShowMaterial()
            mAdShown = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the countdown without finishing the activity; onResume builds a new one.
        mDisposed?.dispose()
        mDisposed = null
    }

    override fun onBackPressed() {
        if (mBlocker.isBackable) {
            super.onBackPressed()
        }
    }

    private var mDownTimes = 0L
    private var mCurrentDownTimes = 0L
    private fun downTimes() {
        // Emits every 100 ms until mCurrentDownTimes elapses. Tick n, counting from 0, sets
        // mCurrentDownTimes to mDownTimes - n*100; for example, 1500 - 3*100 = 1200. Errors are
        // ignored, and only completion calls finish().
        mDisposed = Observable.interval(100, TimeUnit.MILLISECONDS)
            .take(mCurrentDownTimes, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .subscribe({
                mCurrentDownTimes = mDownTimes - it * 100
            }, { }, { finish() })
    }


    companion object {
        fun start(context: Context) {
            val intent = Intent(context, WKBaseExitProgressActivity::class.java)
            // Required because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivitySafely(context, intent)
        }

        fun startActivitySafely(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // The log line is written even when intent is null.
            if (intent == null) return
            context.startActivity(intent)
        }
    }
}
