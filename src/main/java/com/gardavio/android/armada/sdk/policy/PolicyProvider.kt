/*
 * Exposes SQLite tables from PolicyDbHelper through the ContentProvider interface, choosing the
 * table by matching the request URI's path against the PolicyEvent values. Each of insert, query,
 * update and delete opens the database through a private helper, looks up the table, then runs one
 * SQLiteDatabase call. A database that cannot be opened, an unknown path, or a failed statement is
 * reported to ArmadaManager.sDataCollect when it is set, and becomes a neutral result: a -1 row
 * id, a null cursor or a count of 0. onCreate must run first so that dbHelper is set; until then
 * every operation takes the neutral path.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager

class PolicyProvider : ContentProvider() {

    /**
     * Stays null until onCreate runs. The open helpers read it with ?., so a null helper gives a
     * null database rather than an exception.
     */
    private var dbHelper: PolicyDbHelper? = null

    companion object {
        /**
         * Computed once when the companion object is initialized, and exposed to Java callers as a
         * static field.
         */
        @JvmField
        val authority = StringFog.decrypt("")
    }

    override fun onCreate(): Boolean {
        // The !! throws a NullPointerException if no Context is attached.
        dbHelper = PolicyDbHelper(context!!)
        // Creating the helper does not open the database. Opening is deferred to the first
        // openReadableDatabase or openWritableDatabase call.
        return true
    }

    /**
     * Only these two SQLiteException subclasses are caught and reported. Any other exception from
     * opening propagates to the calling operation.
     */
    private fun openReadableDatabase(): SQLiteDatabase? {
        try {
            return dbHelper?.readableDatabase
        } catch (sqlException: SQLiteCantOpenDatabaseException) {
            sqlException.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                hashMapOf(
                    StringFog.decrypt("") to sqlException.javaClass.simpleName,
                    StringFog.decrypt("") to (sqlException.message ?: "")
                )
            )
        } catch (exception: SQLiteDiskIOException) {
            exception.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                hashMapOf(
                    StringFog.decrypt("") to exception.javaClass.simpleName,
                    StringFog.decrypt("") to (exception.message ?: "")
                )
            )
        }
        return null
    }

    /**
     * Mirrors openReadableDatabase, but requests a writable handle, which insert, update and
     * delete need.
     */
    private fun openWritableDatabase(): SQLiteDatabase? {
        try {
            return dbHelper?.writableDatabase
        } catch (sqlException: SQLiteCantOpenDatabaseException) {
            sqlException.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                hashMapOf(
                    StringFog.decrypt("") to sqlException.javaClass.simpleName,
                    StringFog.decrypt("") to (sqlException.message ?: "")
                )
            )
        } catch (exception: SQLiteDiskIOException) {
            exception.printStackTrace()
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                hashMapOf(
                    StringFog.decrypt("") to exception.javaClass.simpleName,
                    StringFog.decrypt("") to (exception.message ?: "")
                )
            )
        }
        return null
    }

    /**
     * Scans PolicyEvent values in order and compares the whole path exactly, so the first match
     * wins. A null path or an unmatched path returns null, which makes every caller skip the
     * database.
     */
    private fun findTableName(path: String?): String? {
        PolicyEvent.values().forEach {
            if (it.policyPath == path) {
                return it.tableName
            }
        }
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {

        // The returned Uri is the path, a slash, then the new row id. For example, path "/p" gives
        // "/p/7" on success and "/p/-1" on failure. A null path is concatenated as the text
        // "null".
        val type: String? = uri.path
        // The database is opened before the table lookup, so an unknown path still opens it.
        val sqLiteDatabase = openWritableDatabase()
        val tableName = findTableName(type)

        return Uri.parse(
            type + "/" + if (tableName == null || sqLiteDatabase == null) {
                -1L
            } else {
                try {
                    // SQLiteDatabase.insert already returns -1 on a failed insert. The catch adds
                    // a -1 for exceptions thrown out of the call.
                    sqLiteDatabase.insert(tableName, null, values)
                } catch (sqlException: SQLException) {
                    sqlException.printStackTrace()
                    ArmadaManager.sDataCollect?.recordData(
                        StringFog.decrypt(""),
                        hashMapOf(
                            StringFog.decrypt("") to sqlException.javaClass.simpleName,
                            StringFog.decrypt("") to (sqlException.message ?: "")
                        )
                    )
                    -1L
                }
            }
        )
    }

    /**
     * Runs the query with no groupBy or having clauses. The safe casts hand the projection and
     * selection args to the builder, and a failed cast passes null instead.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?

    ): Cursor? {

        val type: String? = uri.path
        val sqLiteDatabase = openReadableDatabase()
        val queryBuilder = SQLiteQueryBuilder()
        val tableName = findTableName(type)

        return if (sqLiteDatabase == null || tableName == null) {
            null
        } else {
            try {
                queryBuilder.setTables(tableName)
                queryBuilder.query(
                    sqLiteDatabase,
                    projection as? Array<String>,
                    selection,
                    selectionArgs as? Array<String>,
                    null,
                    null,
                    sortOrder
                )
            } catch (sqlException: SQLiteException) {
                // Unlike the other operations, this catch records the error without printing the
                // stack trace.
                ArmadaManager.sDataCollect?.recordData(
                    StringFog.decrypt(""),
                    hashMapOf(
                        StringFog.decrypt("") to sqlException.javaClass.simpleName,
                        StringFog.decrypt("") to (sqlException.message ?: "")
                    )
                )
                // A null cursor here looks the same to the caller as an unknown path.
                null
            }
        }
    }

    /**
     * Returns the number of rows changed. Returning 0 for an unopened database, an unknown path or
     * an exception makes those failures indistinguishable from an update that matched no rows.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val type: String? = uri.path
        val sqLiteDatabase = openWritableDatabase()
        val tableName = findTableName(type)

        return if (sqLiteDatabase == null || tableName == null) {
            0
        } else {
            try {
                sqLiteDatabase.update(tableName, values, selection, selectionArgs as? Array<String>)
            } catch (sqlException: SQLException) {
                sqlException.printStackTrace()
                ArmadaManager.sDataCollect?.recordData(
                    StringFog.decrypt(""),
                    hashMapOf(
                        StringFog.decrypt("") to sqlException.javaClass.simpleName,
                        StringFog.decrypt("") to (sqlException.message ?: "")
                    )
                )
                0
            }
        }
    }

    /**
     * A null selection deletes every row of the table. As with update, a result of 0 covers both
     * failures and no matches.
     */
    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        val type: String? = uri.path
        val sqLiteDatabase = openWritableDatabase()
        val tableName = findTableName(type)
        return if (sqLiteDatabase == null || tableName == null) {
            0
        } else {
            try {
                sqLiteDatabase.delete(tableName, selection, selectionArgs as? Array<String>)
            } catch (sqlException: SQLException) {
                sqlException.printStackTrace()
                ArmadaManager.sDataCollect?.recordData(
                    StringFog.decrypt(""),
                    hashMapOf(
                        StringFog.decrypt("") to sqlException.javaClass.simpleName,
                        StringFog.decrypt("") to (sqlException.message ?: "")
                    )
                )
                0
            }
        }
    }

    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

}
