/*
 * Holds the one AppsflyerManager that is published through wwkk.Ext.appsflyerManager, and passes
 * init, activation and loyal-user recording on to AppsflyerRecorder. registerInstance must run
 * before anything reads wwkk.Ext.appsflyerManager. The afUrl and afConversionData properties are
 * plain holders that WKAppsFlyerConversionListener fills in when conversion data arrives.
 */
package com.dorvitec.business.func.appsflyer

import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.wwkk

class AppsflyerManagerImpl private constructor() : AppsflyerManager {

    /**
     * The conversion listener sets this only when the conversion map has a non-empty value under
     * its URL key; otherwise it stays as it was.
     */
    override var afUrl: String? = null
    override var afConversionData: Map<String, Any>? = null

    override fun init() {
        // The flag lives in the companion object, so after the first call every later call returns
        // early.
        if (isInitComplete) {
            return
        }
        isInitComplete = true
        AppsflyerRecorder.init()
    }

    override fun activate() {
        AppsflyerRecorder.activate()
    }

    override fun loyalUserRecord() {
        AppsflyerRecorder.loyalUserRecord()
    }

    override fun loyalUserRecordReal() {
        AppsflyerRecorder.loyalUserRecordReal()
    }

    override fun loyalUserRecordRealIn30Days() {
        AppsflyerRecorder.loyalUserRecordRealIn30Days()
    }

    override fun destroy() {

    }

    override fun doTest() {

    }

    companion object {

        @Volatile
        private var instance: AppsflyerManagerImpl? = null
        private var isInitComplete = false
        private var afUrl = StringFog.decrypt("")
        /**
         * Double-checked locking: the volatile instance is read once without a lock. The
         * synchronized block checks it again, so two threads racing here still build one manager.
         */
        fun registerInstance() {
            wwkk.Ext.appsflyerManager = instance ?: synchronized(this) {
                instance ?: AppsflyerManagerImpl().also { instance = it }
            }
        }
    }
}
