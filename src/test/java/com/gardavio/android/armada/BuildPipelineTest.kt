package com.gardavio.android.armada

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildPipelineTest {
    @Test
    fun compatIdsResolveToTheLinkedColours() {
        val context = RuntimeEnvironment.getApplication()
        val id = com.gardavio.android.armada.compat.R.color.white_ad_cta_color
        assertEquals(0xFF1A73E8.toInt(), context.getColor(id))
        assertEquals("white_ad_cta_color", context.resources.getResourceEntryName(id))
    }
}
