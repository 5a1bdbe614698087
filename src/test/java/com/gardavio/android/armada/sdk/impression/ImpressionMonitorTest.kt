/*
 * A Robolectric test of how ImpressionMonitor turns an activity's lifecycle into impression state.
 * The singleton is registered on the application and an observer collects its snapshots. A
 * created, started and resumed activity makes the current result visible, and
 * ImpressionUpdater.applyResult then marks click and download active. After pause, stop and
 * destroy, the same call marks them done. The activity's hashCode ties the state to that activity.
 * The observer is removed at the end because the monitor outlives the test.
 */
package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Observer

@RunWith(RobolectricTestRunner::class)
class ImpressionMonitorTest {

    @Test
    fun activityLifecycleDrivesImpressionState() {
        val monitor = ImpressionMonitor.getInstance()
        monitor.register(RuntimeEnvironment.getApplication())
        val seen = ArrayList<ImpressionMonitor.Snapshot>()
        val observer = Observer { _, arg -> seen.add(arg as ImpressionMonitor.Snapshot) }
        monitor.addObserver(observer)

        val controller = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        val hash = controller.get().hashCode()
        val state = ImpressionState()
        // The state changes only through applyResult, so it is called after each lifecycle step
        // with the monitor's current result.
        ImpressionState.ImpressionUpdater.applyResult(state, monitor.getCurrentResult(), hash)
        assertEquals(ImpressionMonitor.Code.visible(), monitor.getCurrentResult().visibility())
        assertEquals(ImpressionState.getStateActive(), state.clickState)
        assertEquals(ImpressionState.getStateActive(), state.downloadState)
        assertTrue(state.visible)
        // The search scope is the class name of the resumed activity.
        assertEquals(Activity::class.java.name, monitor.getSearchScope())

        controller.pause().stop().destroy()
        ImpressionState.ImpressionUpdater.applyResult(state, monitor.getCurrentResult(), hash)
        assertEquals(ImpressionState.getStateDone(), state.clickState)
        assertEquals(ImpressionState.getStateDone(), state.downloadState)
        assertEquals(hash, seen.last().hash)
        // The last snapshot must carry the activity's hash, and at least one snapshot must name it
        // as owner.
        assertTrue(seen.any { it.ownerHash == hash })
        monitor.deleteObserver(observer)
    }
}
