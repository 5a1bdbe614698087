/*
 * Exposes one SharedPreferences file through a ContentProvider, where a URI's last two path
 * segments name the key and a SettingsStore type. insert takes a ContentValues batch, updates a
 * process-wide cache at once, and queues each write as a Message to PrefWriteHandler, which
 * commits on its own HandlerThread. query answers from that cache first, otherwise reads the file
 * with the getter for the requested type and caches the result. Booleans appear as 1 or 0 in both
 * the cache and cursors, and delete and update change nothing and return 0.
 */
package com.gardavio.android.armada.utility

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager

internal class SettingsContentProvider : ContentProvider() {

    companion object {

        /**
         * Joined into the authority by buildUri and into the MIME type by getType, and assigned
         * again in the companion init.
         */
        private var authoritySuffix = StringFog.decrypt("")
        private var pathSuffix = StringFog.decrypt("")

        @JvmField
        val prefsName = StringFog.decrypt("")

        /**
         * Shared by every instance in the process and keyed by preference key alone, so one key
         * holds one value whatever type a later query names.
         */
        private val cache = HashMap<String, Any>()

        init {
            authoritySuffix = StringFog.decrypt("")
            pathSuffix = StringFog.decrypt("")
        }

        /**
         * Joins a decrypted prefix, the host context's package name, the authority suffix and the
         * path suffix, then appends key and type as the last two segments. If sHostContext is
         * null, Kotlin string concatenation puts the text null where the package name goes.
         */
        fun buildUri(key: String, type: String): Uri {
            val packageUri = StringFog.decrypt("") + ArmadaManager.sHostContext?.packageName
            val authorityUri = packageUri + StringFog.decrypt("") + authoritySuffix
            val pathUri = authorityUri + StringFog.decrypt("") + pathSuffix

            val uri = Uri.parse(pathUri)
            return uri.buildUpon().appendPath(key).appendPath(type).build()
        }

    }

    /**
     * Assigned in onCreate, which the platform runs before it routes insert or query to this
     * provider.
     */
    private lateinit var handler: PrefWriteHandler

    override fun onCreate(): Boolean {

        // One dedicated thread gives all writes a single queue, so commits run off the caller's
        // thread in the order insert sent them.
        val thread = HandlerThread(StringFog.decrypt(""))
        thread.start()

        // Null when context is null, and in that case the handler drops every message it receives.
        val preferences = context?.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        handler = PrefWriteHandler(thread.looper, preferences)

        return true
    }

    override fun getType(uri: Uri): String {
        return StringFog.decrypt("") + authoritySuffix + StringFog.decrypt("")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (values == null) {
            return null
        }

        // Each entry is routed by its runtime type, and a null value means remove the key.
        for (entry in values.valueSet()) {
            val key = entry.key
            val value = entry.value
            if (value == null) {
                handler.enqueueRemove(key)
            }
            else if (value is String) {
                handler.enqueueString(key, value)
            }
            else if (value is Boolean) {
                handler.enqueueBoolean(key, value)
            }
            else if (value is Long) {
                handler.enqueueLong(key, value)
            }
            else if (value is Int) {
                handler.enqueueInt(key, value)
            }
            else if (value is Float) {
                handler.enqueueFloat(key, value)
            }

            // The cache changes synchronously while the disk write is only queued, so the next
            // query already sees the new value. Inserting true caches the integer 1, the same
            // value query returns for a boolean read from disk.
            if (value == null) {
                cache.remove(key)
            }
            else {
                cache[key] = if (value is Boolean) (if (value) 1 else 0) else value
            }
        }

        // Returns null instead of a row URI, so the caller gets no sign of whether the commit
        // later succeeds.
        return null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val ctx = context ?: return null
        // Index 0 is the segment ahead of the key, 1 is the key and 2 is the type, matching
        // buildUri. A URI with fewer than three segments throws IndexOutOfBoundsException here.
        val key = uri.pathSegments[1]
        val type = uri.pathSegments[2]

        // One column named after the key and at most one row, so an empty cursor means no value
        // was found.
        val columns = arrayOf(key)

        val cursor = MatrixCursor(columns)

        var value: Any? = null

        // A cache hit is returned without checking it against the requested type.
        if (cache.containsKey(key)) {
            value = cache[key]
            if (value != null) {
                cursor.newRow().add(value)
                return cursor
            }
        }

        // query real preference

        val preferences = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        // A missing key gives an empty cursor and nothing is cached, so each later query for it
        // reads the file again.
        if (!preferences.contains(key)) {
            return cursor
        }

        // The type segment picks the getter, and an unknown type leaves value null, which gives an
        // empty cursor.
        if (SettingsStore.stringType == type) {
            value = preferences.getString(key, null)
        }
        else if (SettingsStore.booleanType == type) {
            // A stored true comes back as 1 and false as 0, the same encoding insert puts in the
            // cache.
            value = if (preferences.getBoolean(key, false)) 1 else 0
        }
        else if (SettingsStore.longType == type) {
            value = preferences.getLong(key, 0)
        }
        else if (SettingsStore.intType == type) {
            value = preferences.getInt(key, 0)
        }
        else if (SettingsStore.floatType == type) {
            value = preferences.getFloat(key, 0f)
        }

        if (value != null) {
            cache[key] = value
            cursor.newRow().add(value)
        }

        return cursor
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * Runs on the provider's HandlerThread. Each enqueue method packs the key under keyName and
     * the value under keyValue in a Bundle, and handleMessage unpacks them according to msg.what.
     */
    private class PrefWriteHandler(looper: Looper, private val preferences: SharedPreferences?) : Handler(looper) {
        companion object {
            /**
             * Message codes that pair each enqueue method with its branch in handleMessage,
             * reassigned to the same values in init.
             */
            private var WHAT_REMOVE = 0x01
            private var WHAT_LONG = 0x02
            private var WHAT_INT = 0x03
            private var WHAT_STRING = 0x04
            private var WHAT_BOOLEAN = 0x05
            private var WHAT_FLOAT = 0x06

            private var keyName = StringFog.decrypt("")
            private var keyValue = StringFog.decrypt("")

            init {
                WHAT_REMOVE = 0x01
                WHAT_LONG = 0x02
                WHAT_INT = 0x03
                WHAT_STRING = 0x04
                WHAT_BOOLEAN = 0x05
                WHAT_FLOAT = 0x06

                keyName = StringFog.decrypt("")
                keyValue = StringFog.decrypt("")
            }
        }

        /**
         * Drops a message when there are no preferences, no data or an empty key. Otherwise commit
         * writes synchronously on this thread, and an exception is printed instead of thrown,
         * while the cache keeps the value insert stored.
         */
        override fun handleMessage(msg: Message) {
            if (preferences == null) {
                return
            }

            val data = msg.data ?: return
            val key = data.getString(keyName)
            if (!TextUtils.isEmpty(key)) {
                val what = msg.what

                try {
                    if (what == WHAT_REMOVE) {
                        preferences.edit().remove(key).commit()
                    }
                    else if (what == WHAT_LONG) {
                        val value = data.getLong(keyValue)
                        preferences.edit().putLong(key, value).commit()
                    }
                    else if (what == WHAT_INT) {
                        val value = data.getInt(keyValue)
                        preferences.edit().putInt(key, value).commit()
                    }
                    else if (what == WHAT_STRING) {
                        val value = data.getString(keyValue)
                        preferences.edit().putString(key, value).commit()
                    }
                    else if (what == WHAT_BOOLEAN) {
                        val value = data.getBoolean(keyValue)
                        preferences.edit().putBoolean(key, value).commit()
                    }
                    else if (what == WHAT_FLOAT) {
                        val value = data.getFloat(keyValue)
                        preferences.edit().putFloat(key, value).commit()
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * sendMessage adds to the end of this handler's queue, so writes to one key commit in the
         * order they were sent.
         */
        fun enqueueLong(key: String, value: Long) {
            val msg = Message()
            msg.what = WHAT_LONG

            val data = Bundle()
            data.putString(keyName, key)
            data.putLong(keyValue, value)
            msg.data = data

            sendMessage(msg)
        }

        fun enqueueInt(key: String, value: Int) {
            val msg = Message()
            msg.what = WHAT_INT

            val data = Bundle()
            data.putString(keyName, key)
            data.putInt(keyValue, value)
            msg.data = data

            sendMessage(msg)
        }

        fun enqueueString(key: String, value: String) {
            val msg = Message()
            msg.what = WHAT_STRING

            val data = Bundle()
            data.putString(keyName, key)
            data.putString(keyValue, value)
            msg.data = data

            sendMessage(msg)
        }

        fun enqueueFloat(key: String, value: Float) {
            val msg = Message()
            msg.what = WHAT_FLOAT

            val data = Bundle()
            data.putString(keyName, key)
            data.putFloat(keyValue, value)
            msg.data = data

            sendMessage(msg)
        }

        fun enqueueBoolean(key: String, value: Boolean) {
            val msg = Message()
            msg.what = WHAT_BOOLEAN

            val data = Bundle()
            data.putString(keyName, key)
            data.putBoolean(keyValue, value)
            msg.data = data

            sendMessage(msg)
        }

        /**
         * Carries only the key, because the remove branch in handleMessage reads no value.
         */
        fun enqueueRemove(key: String) {
            val msg = Message()
            msg.what = WHAT_REMOVE

            val data = Bundle()
            data.putString(keyName, key)
            msg.data = data

            sendMessage(msg)
        }
    }
}
