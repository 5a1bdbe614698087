/*
 * A Robolectric test showing that ImpressionTracker still enforces a click quota of 1 while its
 * rows cannot be written. After one recordClick for "p" and "n", allowClick refuses "p" again, but
 * "q" with the same "n" is still allowed, so the count is kept per first argument.
 */
package com.gardavio.android.armada.sdk.impression

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImpClkContentProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun clickQuotaHoldsWithBlankColumnNames() {
        // column names are blank: rows don't reach the table, the tracker's memory still counts
        val tracker = ImpressionTracker(context)
        assertTrue(tracker.allowClick("p", "n", 1, 0))
        tracker.recordClick("p", "n")
        assertFalse(tracker.allowClick("p", "n", 1, 0))
        assertTrue(tracker.allowClick("q", "n", 1, 0))
    }
}
