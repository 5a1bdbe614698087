package com.gardavio.android.armada.sdk.policy

import android.net.Uri
import com.gardavio.android.armada.utility.ArmadaMaterialSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PolicyLimiterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun clicksPerDayReachTheLevel() {
        val limiter = PolicyLimiter(context, ArmadaMaterialSettings(context))
        limiter.setPolicies(mapOf("k" to PolicyState().apply { level = 3 }))
        repeat(2) { limiter.recordEvent(PolicyEvent.Click, "k", "v", 1, "p") }
        val log = HashMap<String, Any>()
        assertTrue(limiter.checkPolicy("k", 1, "v", "p", log))
        limiter.recordEvent(PolicyEvent.Click, "k", "v", 1, "p")
        assertFalse(limiter.checkPolicy("k", 1, "v", "p", log))
        assertTrue(limiter.checkPolicy("other", 1, "v", "p", log))
    }

    @Test
    fun providerWithBlankDatabaseNameAnswersWithoutRows() {
        Robolectric.setupContentProvider(PolicyProvider::class.java, "policy.test")
        val uri = Uri.parse("content://policy.test" + PolicyEvent.Click.policyPath)
        val resolver = context.contentResolver
        assertEquals(PolicyEvent.Click.policyPath + "/-1", resolver.insert(uri, null).toString())
        assertNull(resolver.query(uri, null, null, null, null))
    }
}
