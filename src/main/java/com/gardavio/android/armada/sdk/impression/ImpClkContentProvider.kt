/*
 * Stores timestamped rows in a SQLite database behind a content provider, with one identically
 * shaped table for each name in TABLES. The companion builds a content URI per table from the host
 * package name. Query, insert and delete pick the table from the URI's last path segment, so a URI
 * whose last segment is not one of those names is refused. The helper is created in onCreate and
 * opens the database on first read or write; SQL errors are printed and returned as null or 0
 * instead of being thrown.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * 点击/展示等时间戳记录，四张表：click、show、extra、secondary
 */
class ImpClkContentProvider : ContentProvider() {

    private var helper: SQLiteOpenHelper? = null

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, DB_NAME, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                TABLES.forEach {
                    // AUTOINCREMENT keeps _id values rising within each table, so an id returned
                    // by insert is not handed out again in that table.
                    db.execSQL("CREATE TABLE $it (_id INTEGER PRIMARY KEY AUTOINCREMENT, placement TEXT, network TEXT, data TEXT, time INTEGER)")
                }
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            }
        }
        return true
    }

    /**
     * Yields a table name only when the last path segment matches an entry of TABLES exactly; for
     * example .../show gives show, while .../show/5 gives null because its last segment is 5.
     */
    private fun table(uri: Uri): String? = uri.lastPathSegment?.takeIf { it in TABLES }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val table = table(uri) ?: return null
        return try {
            helper?.readableDatabase?.query(table, projection, selection, selectionArgs, null, null, sortOrder)
        } catch (e: SQLException) {
            e.printStackTrace()
            null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = table(uri) ?: return null
        return try {
            // A missing helper or database ends insert with null; on success the new row id is
            // appended, so an insert into .../click that gets id 12 returns .../click/12.
            val id = helper?.writableDatabase?.insertOrThrow(table, null, values) ?: return null
            Uri.withAppendedPath(uri, id.toString())
        } catch (e: SQLException) {
            e.printStackTrace()
            null
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val table = table(uri) ?: return 0
        return try {
            helper?.writableDatabase?.delete(table, selection, selectionArgs) ?: 0
        } catch (e: SQLException) {
            e.printStackTrace()
            0
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        private const val DB_NAME = "armada_impclk.db"
        private val TABLES = arrayOf("click", "show", "extra", "secondary")

        private fun uri(context: Context, table: String): Uri =
            Uri.parse("content://" + context.packageName + ".armada.impclk/" + table)

        fun getClickUri(context: Context): Uri = uri(context, TABLES[0])

        fun getShowUri(context: Context): Uri = uri(context, TABLES[1])

        fun getExtraUri(context: Context): Uri = uri(context, TABLES[2])

        fun getSecondaryUri(context: Context): Uri = uri(context, TABLES[3])
    }
}
