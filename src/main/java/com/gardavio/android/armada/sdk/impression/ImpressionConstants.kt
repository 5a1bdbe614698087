/*
 * Holds the impression table's name and column names, each set once from a StringFog.decrypt call
 * when the companion initializes, and builds the table's CREATE statement from them. Because the
 * fields are @JvmField on the companion, Java callers read them as static fields of
 * ImpressionConstants. ImpressionDbHelper runs createTableSql both when the database is created
 * and when it is upgraded, so the schema is defined only here.
 */
package com.gardavio.android.armada.sdk.impression

import com.beauty.shooting.girl.StringFog

class ImpressionConstants {
    companion object {
        @JvmField val TABLE_NAME: String = StringFog.decrypt("")
        @JvmField val COLUMN_ID: String = StringFog.decrypt("")
        @JvmField val COLUMN_CLICK_STATE: String = StringFog.decrypt("")
        @JvmField val COLUMN_CLOSE_STATE: String = StringFog.decrypt("")
        @JvmField val COLUMN_DOWNLOAD_STATE: String = StringFog.decrypt("")
        @JvmField val COLUMN_VISIBLE: String = StringFog.decrypt("")
        @JvmField val COLUMN_CLICKABLE: String = StringFog.decrypt("")
        @JvmField val COLUMN_LOADED: String = StringFog.decrypt("")
        @JvmField val COLUMN_EXPIRED: String = StringFog.decrypt("")
        @JvmField val COLUMN_START_TIME: String = StringFog.decrypt("")
        @JvmField val COLUMN_CREATED_TIME: String = StringFog.decrypt("")
        @JvmField val COLUMN_EXPOSE_TIME: String = StringFog.decrypt("")
        @JvmField val COLUMN_SSP_TYPE: String = StringFog.decrypt("")
        @JvmField val COLUMN_SEARCH_ID: String = StringFog.decrypt("")
        @JvmField val COLUMN_SOURCE_ID: String = StringFog.decrypt("")
        @JvmField val COLUMN_SSP_ID: String = StringFog.decrypt("")
        @JvmField val COLUMN_PLACEMENT_ID: String = StringFog.decrypt("")
        @JvmField val COLUMN_EXPOSE_MS: String = StringFog.decrypt("")
        @JvmField val COLUMN_EXPOSE_COUNT: String = StringFog.decrypt("")
        @JvmField val COLUMN_CLICK_MS: String = StringFog.decrypt("")
        @JvmField val COLUMN_CLICK_COUNT: String = StringFog.decrypt("")
        @JvmField val COLUMN_CLOSE_MS: String = StringFog.decrypt("")
        @JvmField val COLUMN_CLOSE_COUNT: String = StringFog.decrypt("")
        @JvmField val COLUMN_VISIBLE_MS: String = StringFog.decrypt("")
        @JvmField val COLUMN_VISIBLE_COUNT: String = StringFog.decrypt("")
        @JvmField val COLUMN_AD_UNIT_ID: String = StringFog.decrypt("")
        @JvmField val COLUMN_SCENE_TYPE: String = StringFog.decrypt("")
        @JvmField val COLUMN_CLICK_TIME: String = StringFog.decrypt("")

        /**
         * Private and only read through getStoredValue; nothing in this class assigns it after
         * initialization.
         */
        private var storedValue: String = StringFog.decrypt("")

        fun getStoredValue(): String {
            return storedValue
        }

        /**
         * Builds a new string on every call. Only the id column gets a declared type; the other
         * columns are listed by name alone, which SQLite accepts as columns with no declared type.
         */
        fun createTableSql(): String {
            // COLUMN_ID is left out of this list because it is written separately below as the
            // primary key.
            val columns = listOf(
                COLUMN_CLICK_STATE, COLUMN_CLOSE_STATE, COLUMN_DOWNLOAD_STATE, COLUMN_VISIBLE, COLUMN_CLICKABLE, COLUMN_LOADED, COLUMN_EXPIRED,
                COLUMN_START_TIME, COLUMN_CREATED_TIME, COLUMN_EXPOSE_TIME, COLUMN_SSP_TYPE, COLUMN_SEARCH_ID, COLUMN_SOURCE_ID, COLUMN_SSP_ID,
                COLUMN_PLACEMENT_ID, COLUMN_EXPOSE_MS, COLUMN_EXPOSE_COUNT, COLUMN_CLICK_MS, COLUMN_CLICK_COUNT, COLUMN_CLOSE_MS, COLUMN_CLOSE_COUNT,
                COLUMN_VISIBLE_MS, COLUMN_VISIBLE_COUNT, COLUMN_AD_UNIT_ID, COLUMN_SCENE_TYPE, COLUMN_CLICK_TIME
            )
            // With placeholder names t, id, a, b the result is "CREATE TABLE IF NOT EXISTS t (id
            // INTEGER PRIMARY KEY AUTOINCREMENT, a, b)". IF NOT EXISTS lets the statement run
            // against a database that already has the table without failing.
            return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID +
                    " INTEGER PRIMARY KEY AUTOINCREMENT, " + columns.joinToString(", ") + ")"
        }
    }
}
