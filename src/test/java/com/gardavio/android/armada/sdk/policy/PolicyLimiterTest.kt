/*
 * A Robolectric test of PolicyLimiter's click cap. With maxClicks 3 for key k, two recorded clicks
 * still pass checkPolicy and a third makes it fail. One log map is passed to every check.
 */
package com.gardavio.android.armada.sdk.policy

import com.gardavio.android.armada.utility.ArmadaMaterialSettings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PolicyLimiterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun clicksPerDayReachTheLevel() {
        val limiter = PolicyLimiter(context, ArmadaMaterialSettings(context))
        limiter.setPolicies(mapOf("k" to PolicyState().apply { maxClicks = 3 }))
        repeat(2) { limiter.recordEvent(PolicyEvent.Click, "k", "v", 1, "p") }
        val log = HashMap<String, Any>()
        assertTrue(limiter.checkPolicy("k", 1, "v", "p", log))
        limiter.recordEvent(PolicyEvent.Click, "k", "v", 1, "p")
        assertFalse(limiter.checkPolicy("k", 1, "v", "p", log))
        // other has no policy in setPolicies, so it is never limited.
        assertTrue(limiter.checkPolicy("other", 1, "v", "p", log))
    }
}
