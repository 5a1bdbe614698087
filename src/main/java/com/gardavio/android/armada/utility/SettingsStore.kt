/*
 * Reads and writes single typed values through the app's ContentResolver, addressing each value by
 * a URI built from its key and a type tag. A read queries that URI and takes column 0 of the first
 * row, then closes the cursor. It falls back to the caller's default when the cursor is null, has
 * no rows, or the query throws. A write inserts ContentValues holding just that key and value; any
 * exception is printed and dropped, so callers get no signal that a write failed.
 */
package com.gardavio.android.armada.utility

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.beauty.shooting.girl.StringFog

/**
 * Only the context is held; nothing is cached, so each read returns whatever the provider gives
 * back at that moment.
 */
internal class SettingsStore(private val context: Context) {

    /**
     * Each getter and putter passes the tag for its own value type, so the int and long forms of
     * the same key go to different URIs.
     */
    companion object CursorValueReader {
        val intType = StringFog.decrypt("")
        val longType = StringFog.decrypt("")
        val floatType = StringFog.decrypt("")
        val booleanType = StringFog.decrypt("")
        val stringType = StringFog.decrypt("")

        /**
         * Each reader returns the default for a null cursor or one with no rows. Otherwise it
         * reads column 0 of the first row and closes the cursor before returning.
         */
        private fun readString(cursor: Cursor?, defaultValue: String?): String? {
            if (cursor == null) {
                return defaultValue
            }
            val value = if (cursor.moveToFirst()) {
                cursor.getString(0)
            } else {
                defaultValue
            }
            cursor.close()
            return value
        }

        private fun readBoolean(cursor: Cursor?, defaultValue: Boolean): Boolean {
            if (cursor == null) {
                return defaultValue
            }
            val value = if (cursor.moveToFirst()) {
                // Any positive stored int reads as true; 0 and negative values read as false.
                cursor.getInt(0) > 0
            } else {
                defaultValue
            }
            cursor.close()
            return value
        }

        private fun readInt(cursor: Cursor?, defaultValue: Int): Int {
            if (cursor == null) {
                return defaultValue
            }
            val value = if (cursor.moveToFirst()) {
                cursor.getInt(0)
            } else {
                defaultValue
            }
            cursor.close()
            return value
        }

        private fun readLong(cursor: Cursor?, defaultValue: Long): Long {
            if (cursor == null) {
                return defaultValue
            }
            val value = if (cursor.moveToFirst()) {
                cursor.getLong(0)
            } else {
                defaultValue
            }
            cursor.close()
            return value
        }

        private fun readFloat(cursor: Cursor?, defaultValue: Float): Float {
            if (cursor == null) {
                return defaultValue
            }
            val value = if (cursor.moveToFirst()) {
                cursor.getFloat(0)
            } else {
                defaultValue
            }
            cursor.close()
            return value
        }
    }

    fun getInt(key: String, defaultValue: Int): Int {
        try {
            // A query that throws is caught below and the default is returned, the same as for a
            // null or empty cursor.
            val cursor = context.contentResolver.query(buildUri(key, intType), null, null, null, null)
            return readInt(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return defaultValue
    }

    fun getString(key: String, defaultValue: String?): String? {
        try {
            val cursor = context.contentResolver.query(buildUri(key, stringType), null, null, null, null)
            return readString(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultValue
    }

    fun getLong(key: String, defaultValue: Long): Long {
        try {
            val cursor = context.contentResolver.query(buildUri(key, longType), null, null, null, null)
            return readLong(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return defaultValue
    }

    fun getFloat(key: String, defaultValue: Float): Float {
        try {
            val cursor = context.contentResolver.query(buildUri(key, floatType), null, null, null, null)
            return readFloat(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return defaultValue
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        try {
            val cursor = context.contentResolver.query(buildUri(key, booleanType), null, null, null, null)
            return readBoolean(cursor, defaultValue)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return defaultValue
    }

    fun putString(key: String, value: String?) {
        // The ContentValues key is the same key encoded in the URI; a null value is put as is.
        val contentValues = ContentValues().apply {
            put(key, value)
        }

        try {
            // The URI returned by insert is ignored, so success is never checked.
            context.contentResolver.insert(buildUri(key, stringType), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun putLong(key: String, value: Long) {
        val contentValues = ContentValues().apply {
            put(key, value)
        }

        try {
            context.contentResolver.insert(buildUri(key, longType), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun putBoolean(key: String, value: Boolean) {
        val contentValues = ContentValues().apply {
            put(key, value)
        }
        try {
            context.contentResolver.insert(buildUri(key, booleanType), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun putInt(key: String, value: Int) {
        val contentValues = ContentValues().apply {
            put(key, value)
        }

        try {
            context.contentResolver.insert(buildUri(key, intType), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun putFloat(key: String, value: Float) {
        val contentValues = ContentValues().apply {
            put(key, value)
        }

        try {
            context.contentResolver.insert(buildUri(key, floatType), contentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every reader and writer here builds its URI through SettingsContentProvider.buildUri, so the
     * same key and type give the same URI for reads and writes.
     */
    private fun buildUri(key: String, type: String): Uri {
        return SettingsContentProvider.buildUri(key, type)
    }
}
