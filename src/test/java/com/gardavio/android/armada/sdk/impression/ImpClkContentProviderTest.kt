package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImpClkContentProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun storesRowsPerTableAndDeletesByCondition() {
        val resolver = context.contentResolver
        val click = ImpClkContentProvider.getClickUri(context)
        for (time in listOf(100L, 200L)) {
            resolver.insert(click, ContentValues().apply { put("placement", "p"); put("network", "n"); put("time", time) })
        }
        resolver.query(click, arrayOf("time"), "placement = ?", arrayOf("p"), "time")!!.use {
            assertEquals(2, it.count)
        }
        resolver.query(ImpClkContentProvider.getShowUri(context), arrayOf("count(*)"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
        assertEquals(1, resolver.delete(click, "time < ?", arrayOf("150")))
        assertNull(resolver.insert(click.buildUpon().path("other").build(), ContentValues()))
    }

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
