/*
 * Runs a splash screen held in one shared instance: it builds a view with a countdown label and
 * skip button, fetches an embedded material into it, and calls a finish listener when the splash
 * should end. init registers the instance as a lifecycle observer. ON_CREATE refreshes the stored
 * countdown length on a background thread, and reading view resets state and starts the fetch.
 * ON_RESUME and ON_PAUSE start and stop the per-second countdown. The countdown reaching zero, the
 * skip button, closing the material, or returning from background after the material was shown all
 * end the splash through startToNext.
 */
package com.dorvitec.business.func.material.enterskip

import android.os.AsyncTask
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.dorvitec.business.R
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.fluyt.WKBaseMaterialViewCompat
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SplashCounterMaterial : LifecycleObserver {

    companion object {
        /**
         * Always returns the one sInstance, so init, the lifecycle callbacks and every caller
         * share the same state.
         */
        val INSTANCE: SplashCounterMaterial
            get() = sInstance

        /**
         * Preference key: UpdateConfigTask stores the countdown length under it, and a successful
         * fetch reads it back.
         */
        var KEY_COUNTDOWN = StringFog.decrypt("")
        /**
         * Fallback seconds used when neither the preferences nor the config yield a number.
         */
        var DEFAULT_SPLASH_TIME = 3
        /**
         * Seconds counted while waiting for a material; the counter is reset to this each time
         * view is read.
         */
        private var DEFAULT_MATERIAL_LOAD_TIME = 3
        private val sExecutorService: ExecutorService = Executors.newSingleThreadExecutor();
        private val sInstance = SplashCounterMaterial()
    }

    /**
     * Cleared in onActivityDestroy, so nothing is called back after teardown.
     */
    private var mOnFinishListener: OnFinishListener? = null

    /**
     * Ad space id from setAdSpace, used for fetching, config, caching and finish; at 0 or below,
     * UpdateConfigTask skips the config request.
     */
    private var enterSkipDavinciId = 0

    var isEnable = false

    /**
     * Kept so onActivityDestroy can remove the observer again.
     */
    private var mLifecycle: Lifecycle? = null

    /**
     * Null after cancelTask, so startCountDown builds a new task, since a cancelled TimerTask
     * cannot be scheduled again.
     */
    private var mTimerTask: TimerTask? = null
    var mLaunchTimer: TextView? = null
    var mRoot: View? = null
    var mFluytView: WKBaseMaterialViewCompat? = null
    var mVanishContainer: View? = null

    /**
     * Volatile for visibility across threads; the writes all happen in main-thread code.
     */
    @Volatile
    var mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME

    private val mTimer = Timer()

    /**
     * Lets onActivityStart tell the first ON_START apart from a later one.
     */
    private var mIsStart = false

    /**
     * Each read resets state, inflates a new root and starts a new fetch, so read it once per
     * splash.
     */
    val view: View?
        get() {
            initData()
            initView()
            return mRoot
        }


    /**
     * Runs on the Timer thread but posts its work to the label, so text and state change on the
     * main thread; if the label is null, the tick does nothing.
     */
    inner class LaunchTimerTask : TimerTask() {
        override fun run() {
            val view = mLaunchTimer
            view?.post(Runnable {
                wwkk.log(StringFog.decrypt(""), "${mCurrentTime}" + StringFog.decrypt(""))
                if (mCurrentTime > 0) {
                    mLaunchTimer?.let {
                        // Pre-decrement, so the label shows the new remaining count: from 3, the
                        // ticks show 2, 1, 0, and the third tick ends the splash.
                        it.text = String.format(Locale.getDefault(), StringFog.decrypt(""), --mCurrentTime)
                    }
                }
                // A separate check rather than an else, so the tick that reaches 0 finishes at
                // once.
                if (mCurrentTime <= 0) {
                    onTimerTrigger()
                    cancelTask()
                }
            })
        }
    }

    internal fun cancelTask() {
        mTimerTask?.let {
            it.cancel()
            mTimerTask = null
        }
    }

    internal fun onTimerTrigger() {
        startToNext()
    }

    /**
     * Call before the activity is created so ON_CREATE reaches the observer.
     */
    fun init(activity: AppCompatActivity, listener: OnFinishListener) {
        sInstance.setOnFinishListener(listener)
        mLifecycle = activity.lifecycle
        mLifecycle!!.addObserver(INSTANCE)
    }

    /**
     * Clears the flags from any earlier splash, so a stale shown state cannot end this one on
     * ON_START.
     */
    private fun initData() {
        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
        mTimerTask = LaunchTimerTask()
        isShownEnterMaterial = false
        mIsStart = false
    }

    private fun startToNext() {
        mOnFinishListener?.onFinish()
    }

    private fun startCountDown() {
        val task = mTimerTask ?: LaunchTimerTask()
        mTimerTask = task
        // First tick after one second, then every second.
        mTimer.schedule(task, 1000, 1000)
    }

    private fun initView() {
        mCurrentTime = DEFAULT_MATERIAL_LOAD_TIME
        val inflater = LayoutInflater.from(wwkk.app())
        mRoot = inflater.inflate(R.layout.item_enterskip, null)

        mLaunchTimer = mRoot!!.findViewById(R.id.tv_launch_timer)

        mLaunchTimer!!.text = String.format(Locale.getDefault(), StringFog.decrypt(""), mCurrentTime)
        mLaunchTimer!!.visibility = if (isCountDown()) View.VISIBLE else View.GONE
        mFluytView = mRoot!!.findViewById(R.id.av_launch_ad_container)
        mVanishContainer = mRoot!!.findViewById(R.id.tv_aut_vanish_container)
        var adContainer = mRoot!!.findViewById<View>(R.id.rl_ad_container)
        val adContainerWidth = wwkk.app().resources.displayMetrics.widthPixels
        // Keeps a 360:480 aspect ratio from the screen width, e.g. 1080 px wide gives a 1440 px
        // minimum height.
        adContainer!!.minimumHeight = 480 * adContainerWidth / 360
        // 自定义跳过布局
        mRoot!!.findViewById<View>(R.id.btn_launch_skip)!!.setOnClickListener {
            startToNext()
            wwkk.dp().record(DPConst.ENTER_SKIP_CLICK_SKIP)
        }

        // dp
        val instanceId = Utils.getStringMD5(wwkk.getToken() + StringFog.decrypt("") + System.currentTimeMillis())
        val adSpace = this.enterSkipDavinciId
        // The page view is recorded even when the load is skipped below.
        wwkk.dp().recordADFeaturePv(adSpace)
        if (checkCanLoad()) {
            wwkk.dp().recordADShouldShow(adSpace, instanceId)
            wwkk.fluyt()
                .fetchEmbeddedMaterialByNet(adSpace,
                        object : FluytManager.OnEmbeddedMaterialFetchCallback {
                            override fun onSuccess(material: IEmbeddedMaterial) {
                                // A null root means onActivityDestroy already ran, so the late
                                // result is dropped.
                                if (mRoot == null) return
                                // Switches from the load wait to the configured splash length; a
                                // countdown already running continues from this new value.
                                mCurrentTime =
                                        SharePreUtils.getInstance().getInt(KEY_COUNTDOWN, DEFAULT_SPLASH_TIME)
                                mVanishContainer!!.setVisibility(View.VISIBLE)
                                mLaunchTimer!!.text = String.format(Locale.getDefault(),
                                        StringFog.decrypt(""),
                                        mCurrentTime)
                                val onMaterialClickListener = object : OnMaterialClickListener {
                                    override fun onMaterialClick() {
                                    }
                                }

                                val onMaterialCloseListener = object : OnMaterialCloseListener {
                                    override fun onMaterialClose() {
                                        startToNext()
                                    }
                                }

                                material.setOnMaterialClickListener(onMaterialClickListener)
                                material.setOnMaterialCloseListener(onMaterialCloseListener)

                                mFluytView!!.registerCustomMaterialView(EnterSkipTemplate(), material)
                                wwkk.dp().recordADShown(adSpace, instanceId)

                                // From here on, a later ON_START is treated as a return from
                                // background.
                                isShownEnterMaterial = true
                            }

                            override fun onFailed() {

                            }
                        })
        }
    }

    /**
     * The result is written to preferences on the main thread in onPostExecute and used by the
     * next successful fetch.
     */
    private fun processFunctionConfig() {
        val updateConfigTask = UpdateConfigTask(enterSkipDavinciId)
        updateConfigTask.executeOnExecutor(sExecutorService)
    }


    private inner class UpdateConfigTask constructor(private val mAdSpace: Int) : AsyncTask<Any, Any, Int>() {
        /**
         * Takes the first object of the config's JSON array and parses one field as an int, e.g.
         * "5" gives 5. An empty array, a missing or non-numeric field, or bad JSON falls back to
         * DEFAULT_SPLASH_TIME.
         */
        override fun doInBackground(vararg voids: Any): Int? {
            if (mAdSpace > 0 && wwkk.fluyt().getArmadaManager() != null) {
                val config: IFunctionConfig? = wwkk.fluyt().getArmadaManager().updateFunctionConfig(enterSkipDavinciId)
                if (config != null && !TextUtils.isEmpty(config.functionConfig)) {
                    try {
                        val jsonArray = JSONArray(config.functionConfig)
                        if (jsonArray.length() > 0) {
                            val jsonObject: JSONObject = jsonArray.getJSONObject(0)

                            val value = jsonObject.optString(StringFog.decrypt(""))
                            if (!TextUtils.isEmpty(value)) {
                                try {
                                    return value.toInt()
                                } catch (e: NumberFormatException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            return DEFAULT_SPLASH_TIME
        }

        override fun onPostExecute(integer: Int?) {
            // doInBackground never returns null, so the non-null assertion holds.
            SharePreUtils.getInstance().putInt(KEY_COUNTDOWN, integer!!)
            wwkk.log(StringFog.decrypt("") + integer)
        }

    }

    private fun checkCanLoad(): Boolean {
        val networkAvailable = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        // Loads only when init status is neither null nor NONE and the network is available.
        return wwkk.initStatus() != null &&
                wwkk.initStatus() != wwkk.WKBaseInitStatus.NONE &&
                networkAvailable
    }

    fun setAdSpace(adSpace: Int) {
        enterSkipDavinciId = adSpace
    }

    fun setOnFinishListener(listener: OnFinishListener?) {
        mOnFinishListener = listener
    }

    /**
     * Requests a material only when none is cached for this ad space.
     */
    fun cacheMaterial() {
        // 只要没有缓存，就拉取
        if (!wwkk.fluyt().hasCache(this.enterSkipDavinciId)) {
            wwkk.fluyt().requestMaterialBySourceName(this.enterSkipDavinciId)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onActivityCreate() {
        processFunctionConfig()
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onActivityResume() {
        // checkCanShowMaterial returns true, so every resume schedules a countdown; mCurrentTime
        // is kept, so a paused count continues where it stopped.
        if (checkCanShowMaterial()) {
            startCountDown()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onActivityStart() {
        // Both flags set means the activity came back from background after the material was
        // shown, so the splash ends instead of resuming.
        val isBackground = isShownEnterMaterial && mIsStart
        if (isBackground) {
            cancelTask()
            startToNext()
        }
        mIsStart = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onActivityPause() {
        // Stops ticks while paused; onActivityResume schedules a fresh task.
        cancelTask()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestroy() {
        // Detaches the root from its parent, drops the listener, tells fluyt this space is
        // finished, unregisters the observer and stops the countdown.
        val root = mRoot
        if (null != root) {
            (root.parent as? ViewGroup)?.removeView(root)
            mRoot = null
        }
        mOnFinishListener = null
        wwkk.fluyt().finish(enterSkipDavinciId)

        val lifecycle = mLifecycle
        if (lifecycle != null) {
            lifecycle.removeObserver(INSTANCE)
            mLifecycle = null
        }
        cancelTask()
    }

    /**
     * Returns true, so the countdown label is always visible.
     */
    private fun isCountDown(): Boolean {
        return true
    }

    var isShownEnterMaterial = false
        private set

    private fun checkCanShowMaterial(): Boolean {
        return true
    }

}
