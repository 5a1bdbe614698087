/*
 * Ties material sessions to activities through one process-wide callbacks object. The start
 * listener stashes the latest session and info. The next resumed activity whose class name passes
 * KeywordFilter takes both: the info goes into its intent extra, and the session goes into a map
 * keyed by the activity's hashCode. When that activity stops with the extra present, a record is
 * reported, the session is closed and the activity is finished. register must run before any of
 * this happens.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.cache.ImageTargetRegistry
import com.gardavio.android.armada.core.BaseMaterial

class ArmadaLifecycle {
    companion object {
        private val EXTRA_ARMADA_INFO = StringFog.decrypt("")

        /**
         * Created on first read of instance; the synchronized lazy makes concurrent first reads
         * share one object.
         */
        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ArmadaLifecycle() }
        val instance: ArmadaLifecycle by instanceHolder
    }
    private var callbacks: ActivityCallbacks? = null

    /**
     * Each call creates and registers a new callbacks object with both the application and
     * ListenerRegistry, and the field keeps only the newest.
     */
    fun register(application: Application) {
        val activityCallbacks = ActivityCallbacks()
        callbacks = activityCallbacks
        application.registerActivityLifecycleCallbacks(activityCallbacks)
        callbacks?.let {
            ListenerRegistry.addStartListener(it)
        }
    }

    inner class ActivityCallbacks : Application.ActivityLifecycleCallbacks,
            ListenerRegistry.StartListener {

        /**
         * Entries are removed only on the report path in onActivityStopped, so a session stored
         * for an activity that never stops with the extra stays here.
         */
        private val sessionsByActivity = HashMap<Int, BaseMaterial>()

        /**
         * Set for every resumed activity, filtered or not, so the name reported on stop is
         * whichever activity resumed last.
         */
        private var currentActivityName: String? = null

        private var pendingSession: BaseMaterial? = null
        private var pendingInfo: ArmadaInfo? = null

        /**
         * Overwrites any unconsumed pair, so only the most recent start is handed to the next
         * matching activity.
         */
        override fun onStart(session: BaseMaterial, info: ArmadaInfo) {
            pendingSession = session
            pendingInfo = info
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivityName = activity.javaClass.canonicalName

            // Only handle activities accepted by the keyword filter
            if (KeywordFilter.instance.containsKeyword(activity.javaClass.canonicalName)) {
                // Save Armada info to the activity
                pendingInfo?.let {
                    // Read back by getParcelableExtra on stop; because the pending fields are
                    // cleared below, only the first matching activity resumed after onStart
                    // receives them.
                    activity.intent.putExtra(EXTRA_ARMADA_INFO, it)
                }
                pendingSession?.let {
                    sessionsByActivity[activity.hashCode()] = it
                }
                // Clear out data
                pendingInfo = null
                pendingSession = null
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (KeywordFilter.instance.containsKeyword(activity.javaClass.canonicalName)) {
                // The extra stays in the intent after it is read, so a later resume and stop of
                // the same activity takes this branch again.
                val armadaInfo = activity.intent.getParcelableExtra<ArmadaInfo>(EXTRA_ARMADA_INFO)
                if (armadaInfo != null) {
                    // Report the stopped activity
                    val data = mutableMapOf<String, Any>()
                    data[StringFog.decrypt("")] = armadaInfo.getType()
                    armadaInfo.getName()?.let {
                        data[StringFog.decrypt("")] = it
                    }
                    currentActivityName?.let {
                        data[StringFog.decrypt("")] = it
                    }
                    ArmadaManager.sDataCollect
                            ?.recordInternalData(StringFog.decrypt(""), data)

                    // Close the material
                    sessionsByActivity.remove(activity.hashCode())?.onClose()
                    // Finish the Activity
                    activity.finish()
                }
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Runs for every activity, not only those accepted by KeywordFilter.
            ImageTargetRegistry.removeTargetsOfActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }
    }
}
