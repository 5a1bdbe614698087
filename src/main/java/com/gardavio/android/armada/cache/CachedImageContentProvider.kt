/*
 * Exposes one SQLite table, named by ImageCacheStore.tableName, through the ContentProvider API.
 * The incoming Uri is ignored, and the caller's selection, values and sort order are applied
 * directly to that table. Every query, insert, delete and update runs inside synchronized(this).
 * Open failures and SQLiteException become a neutral result: a null cursor, row id -1 or zero
 * rows. onCreate must run first to set dbHelper; until then both database getters return null.
 * getContentUri builds the address clients use from the package name and the companion strings.
 */
package com.gardavio.android.armada.cache

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.beauty.shooting.girl.StringFog

class CachedImageContentProvider : ContentProvider() {

    private var dbHelper: CacheDatabaseHelper? = null

    /**
     * Returns null instead of throwing when the database cannot be opened or hits a disk error, so
     * each caller falls back to an empty result.
     */
    private fun getReadableDatabase(): SQLiteDatabase? {
        return try {
            dbHelper?.readableDatabase
        } catch (ex:SQLiteCantOpenDatabaseException) {
            ex.printStackTrace()
            null
        } catch (ex:SQLiteDiskIOException) {
            ex.printStackTrace()
            null
        } catch (ex: IndexOutOfBoundsException) {
            // 数据库名为空
            ex.printStackTrace()
            null
        }
    }

    /**
     * Uses the same failure handling as the readable getter, for the write operations.
     */
    private fun getWritableDatabase(): SQLiteDatabase? {
        return try {
            dbHelper?.writableDatabase
        } catch (ex:SQLiteCantOpenDatabaseException) {
            ex.printStackTrace()
            null
        } catch (ex:SQLiteDiskIOException) {
            ex.printStackTrace()
            null
        } catch (ex: IndexOutOfBoundsException) {
            // 数据库名为空
            ex.printStackTrace()
            null
        }
    }

    override fun onCreate(): Boolean {
        dbHelper = CacheDatabaseHelper(context!!)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        synchronized(this) {
            // Returns null both when the database is unavailable and when the query below throws.
            val db = getReadableDatabase() ?: return null
            val builder = SQLiteQueryBuilder()
            builder.tables = ImageCacheStore.tableName
            return try {
                // Grouping and having are passed as null, so only the projection, selection and
                // sort order shape the result.
                builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
            } catch (ex:SQLiteException) {
                null
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        synchronized(this) {
            // Insert the new row, will return the row number if
            // successful.
            val db = getWritableDatabase()
            val rowID = if (db != null) {
                try {
                    db.insert(ImageCacheStore.tableName, null, values)
                } catch (ex:SQLiteException) {
                    -1L
                }
            } else {
                -1L
            }
            // Return a URI to the inserted row (-1 if the insert failed).
            return Uri.parse("$contentPath/$rowID")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        synchronized(this) {
            val db = getWritableDatabase() ?: return 0
            return try {
                db.delete(ImageCacheStore.tableName, selection, selectionArgs)
            } catch (ex:SQLiteException) {
                0
            }
        }
    }

    override fun update(url: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        synchronized(this) {
            val db = getWritableDatabase() ?: return 0
            return try {
                db.update(ImageCacheStore.tableName, values, selection, selectionArgs)
            } catch (ex:SQLiteException) {
                0
            }

        }
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    companion object {
        private var authority: String = StringFog.decrypt("")
        private var contentPath: String = StringFog.decrypt("")

        /**
         * The Uri is rebuilt on every call from the caller's package name and the fixed companion
         * strings.
         */
        fun getContentUri(context: Context): Uri {
            return Uri.parse("${StringFog.decrypt("")}${context.packageName}${StringFog.decrypt("")}$authority${StringFog.decrypt("")}$contentPath")
        }
    }
}
