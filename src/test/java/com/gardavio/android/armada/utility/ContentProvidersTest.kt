package com.gardavio.android.armada.utility

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentProvidersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    private val values = ContentValues().apply { put("k", 5) }
    private fun uri(name: String) = Uri.parse("content://${app.packageName}.armada.$name/p/k/int")

    @Test
    fun providersAnswerThroughTheirManifestAuthorities() {
        // settings: answered from the provider's cache
        resolver.insert(uri("settings"), values)
        resolver.query(uri("settings"), null, null, null, null)!!.use { assertTrue(it.moveToFirst()); assertEquals(5, it.getInt(0)) }
        // priority: stored, but every type name is blank, so a typed query answers a row without value
        assertEquals(uri("priority"), resolver.insert(uri("priority"), values))
        // Checked in the preferences file directly, because the provider's own query answers null.
        assertEquals(5, app.getSharedPreferences("", 0).getInt("k", 0))
        resolver.query(uri("priority"), null, null, null, null)!!.use { assertTrue(it.moveToFirst()); assertTrue(it.isNull(0)) }
        // image cache: its database name is blank, so nothing opens
        assertEquals("/-1", resolver.insert(uri("imagecache"), values).toString())
        assertNull(resolver.query(uri("imagecache"), null, null, null, null))
    }

    @Test
    fun aBooleanSettingReadsAsOneOrZero() {
        resolver.insert(uri("settings"), ContentValues().apply { put("b", true) })
        val query = Uri.parse("content://${app.packageName}.armada.settings/p/b/boolean")
        resolver.query(query, null, null, null, null)!!.use { assertTrue(it.moveToFirst()); assertEquals(1, it.getInt(0)) }
    }
}
