/*
 * Exposes one SharedPreferences file through a ContentProvider. buildUri forms a URI of the app
 * package's authority, PATH_ROOT, a key and a type tag. query reads back that key as a one-column,
 * one-row cursor, choosing the reader from the type tag. insert writes every ContentValues entry
 * to the same file. delete and update change nothing and return 0.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog

class PriorityContentProvider : ContentProvider() {

    companion object {

        /**
         * Type tags that query matches against the last path segment. The getters below let
         * callers pass them to buildUri.
         */
        private var TYPE_INT = StringFog.decrypt("")
        private var TYPE_LONG = StringFog.decrypt("")
        private var TYPE_FLOAT = StringFog.decrypt("")
        private var TYPE_BOOLEAN = StringFog.decrypt("")
        private var TYPE_STRING = StringFog.decrypt("")
        private var PREFS_NAME = StringFog.decrypt("")

        private var AUTHORITY_SUFFIX = StringFog.decrypt("")
        private var PATH_ROOT = StringFog.decrypt("")

        fun getTypeInt(): String {
            return TYPE_INT
        }

        fun getTypeLong(): String {
            return TYPE_LONG
        }

        fun getTypeFloat(): String {
            return TYPE_FLOAT
        }

        fun getTypeBoolean(): String {
            return TYPE_BOOLEAN
        }

        fun getTypeString(): String {
            return TYPE_STRING
        }

        private val TAG = PriorityContentProvider::class.java.simpleName

        /**
         * The key and type are appended as path segments after PATH_ROOT. query reads them back at
         * indexes 1 and 2.
         */
        fun buildUri(pkgName: String, key: String, type: String): Uri {
            return Uri.parse(StringFog.decrypt("") + pkgName + "." + AUTHORITY_SUFFIX + "/" + PATH_ROOT).buildUpon().appendPath(key).appendPath(type).build()
        }
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        context?.let {
            // Assumes PATH_ROOT is a single segment. A URI with fewer than three segments throws
            // here.
            val key = uri.pathSegments[1]
            val type = uri.pathSegments[2]
            val sp = it.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The only column is named after the key itself. newRow adds exactly one row even when
            // no value is found.
            val cp = MatrixCursor(arrayOf(key))
            val row = cp.newRow()
            val value = when (type) {
                TYPE_STRING -> sp.getString(key, null)
                // Booleans come back as 1 or 0, not as true or false.
                TYPE_BOOLEAN -> if (sp.getBoolean(key, false)) 1 else 0
                TYPE_LONG -> sp.getLong(key, 0)
                TYPE_INT -> sp.getInt(key, 0)
                TYPE_FLOAT -> sp.getFloat(key, 0.0f)
                else -> null
            }
            // When the type tag is unknown or the string is missing, nothing is added, so the
            // single column of the row stays null.
            if (value != null) {
                row.add(value)
                if (ArmadaManager.sDebugMode) {
                    AppLog.debug(TAG, StringFog.decrypt("") + value)
                }
            }
            return cp
        }
        // Reached only when the provider has no context.
        return null
    }

    override fun getType(uri: Uri): String? {
        return StringFog.decrypt("") + AUTHORITY_SUFFIX + StringFog.decrypt("")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        context?.let {
            val editor = it.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            // A null value removes the key. The listed types are stored, and values of any other
            // type are skipped.
            values?.valueSet()?.forEach { entry ->
                val key = entry.key
                val value = entry.value
                if (ArmadaManager.sDebugMode) {
                    AppLog.debug(TAG, StringFog.decrypt("") + (value ?: StringFog.decrypt("")))
                }
                when (value) {
                    null -> editor.remove(key)
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Long -> editor.putLong(key, value)
                    is Int -> editor.putInt(key, value)
                    is Float -> editor.putFloat(key, value)
                }
            }
            // All entries are committed together in one asynchronous apply, after the loop.
            editor.apply()
        }
        // The given URI is returned unchanged, even when there is no context.
        return uri
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

}
