/*
 * Holds one policy row of five values and converts it into ContentValues keyed by the column names
 * in its companion object. This is the shape the insert and update calls of ContentValues-based
 * APIs accept.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentValues

import com.beauty.shooting.girl.StringFog

class PolicyRecord(
    val key: String,
    val value: String,
    val type: Int,
    val path: String,
    val time: Long
) {

    /**
     * Each call builds a fresh ContentValues, so changing the returned map does not affect this
     * record.
     */
    fun toContentValues(): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_KEY, key)
        contentValues.put(COLUMN_VALUE, value)
        contentValues.put(COLUMN_TYPE, type)
        contentValues.put(COLUMN_PATH, path)
        contentValues.put(COLUMN_TIME, time)
        return contentValues
    }

    /**
     * The column names are computed once, when the class is first used, and are exposed to Java as
     * static fields.
     */
    companion object {
        @JvmField
        val COLUMN_KEY = StringFog.decrypt("")
        @JvmField
        val COLUMN_VALUE = StringFog.decrypt("")
        @JvmField
        val COLUMN_TYPE = StringFog.decrypt("")
        @JvmField
        val COLUMN_PATH = StringFog.decrypt("")
        @JvmField
        val COLUMN_TIME = StringFog.decrypt("")
    }

}
