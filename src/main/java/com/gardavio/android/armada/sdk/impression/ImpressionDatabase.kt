/*
 * Persists ad impression state records in a local SQLite table through one process-wide instance.
 * open() must run first to set the shared database field; until it succeeds, save, delete, getAll
 * and deleteAll all return without touching storage. save and delete queue AsyncTasks on
 * DeviceInfoUtils.singleExecutor, while getAll and deleteAll run on the calling thread.
 * toContentValues maps a state to columns on write, getAll reads it back column by column, and
 * each timer is stored as a pair of total milliseconds and count.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.AsyncTask
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.DeviceInfoUtils

/**
 * 广告状态数据库
 */
open class ImpressionDatabase {
    /**
     * 广告状态数据库的Helper类
     */
    class OpenHelper : SQLiteOpenHelper {
        private val owner: ImpressionDatabase

        constructor(owner: ImpressionDatabase, context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int)
                : super(context, name, factory, version) {
            this.owner = owner
        }

        constructor(owner: ImpressionDatabase, context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int, errorHandler: DatabaseErrorHandler?)
                : super(context, name, factory, version, errorHandler) {
            this.owner = owner
        }

        override fun onCreate(db: SQLiteDatabase) {
            // Runs only when the database file does not exist yet, building the table from
            // ImpressionConstants.createTableSql.
            db.execSQL(ImpressionConstants.createTableSql())
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // On a version change, one statement runs and then the table is rebuilt with the same
            // SQL as onCreate; no per-column migration between oldVersion and newVersion happens
            // here.
            db.execSQL(StringFog.decrypt(""))
            db.execSQL(ImpressionConstants.createTableSql())
        }
    }

    companion object {

        /**
         * SYNCHRONIZED lazy means that if several threads call getInstance first at the same
         * moment, still only one ImpressionDatabase is built.
         */
        private val lazyInstance: ImpressionDatabase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ImpressionDatabase() }

        fun getInstance(): ImpressionDatabase = lazyInstance

        /**
         * File name handed to OpenHelper in open; the init block assigns it again before any
         * instance exists.
         */
        private var databaseName: String = StringFog.decrypt("")

        init {
            databaseName = StringFog.decrypt("")
        }
    }

    /**
     * Stays null until open succeeds, and stays null if opening throws, which is why every reader
     * and writer checks it first.
     */
    private var database: SQLiteDatabase? = null

    /**
     * 打开数据库
     */
    fun open(context: Context?) {

        // Version 2 is passed here, so an existing file with a lower version goes through
        // onUpgrade on first access; each call builds a new helper and replaces the database
        // reference.
        val dbHelper = OpenHelper(this, context, databaseName, null, 2)
        try {
            // getWritableDatabase creates or upgrades the file as needed; only the two exception
            // types below are caught, and any other failure propagates to the caller.
            database = dbHelper.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        } catch (e: StringIndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    fun save(impressionState: ImpressionState) {
        // The task reads the state object later, on the executor thread, so fields changed before
        // it runs are the ones written.
        SaveTask().executeOnExecutor(DeviceInfoUtils.singleExecutor, impressionState)
    }

    /**
     * 保存或更新记录
     */
    inner class SaveTask : AsyncTask<ImpressionState, Any, Any>() {

        override fun doInBackground(vararg params: ImpressionState): Any? {

            // Only the first argument is handled; any extra states passed to the task are ignored.
            val state = params[0]

            if (database == null) return null

            // 如果是空，先插入一条
            if (state.rowId == -1) {
                // A rowId of -1 marks a state never stored. insert returns -1 on failure and genId
                // also stays -1 if it throws, so the state remains unsaved and the next save tries
                // an insert again.
                var genId: Long = -1

                try {
                    genId = database?.insert(StringFog.decrypt(""), null, state.toContentValues()) ?: -1L
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                // The Long row id from SQLite is narrowed to Int to fit rowId.
                state.rowId = genId.toInt()
            }
            // 更新
            else {

                try {
                    // The row is matched by rowId passed as the single selection argument; if no
                    // row matches, nothing changes and no error is raised.
                    database?.update(StringFog.decrypt(""), state.toContentValues(),
                            StringFog.decrypt(""), arrayOf(state.rowId.toString()))
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

            }
            return null
        }
    }

    fun delete(impressionState: ImpressionState) {
        // Queued on the same executor as save, so this task is handed over after any save
        // submitted earlier.
        DeleteTask().executeOnExecutor(DeviceInfoUtils.singleExecutor, impressionState)
    }

    /**
     * 删除记录
     */
    inner class DeleteTask : AsyncTask<ImpressionState, Any, Any>() {

        override fun doInBackground(vararg params: ImpressionState): Any? {
            val state = params[0]

            database ?: return null

            try {
                // Removes the row matching rowId; the state's rowId is not reset, so a later save
                // issues an update rather than an insert.
                database?.delete(StringFog.decrypt(""), StringFog.decrypt(""),
                        arrayOf(state.rowId.toString()))
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }

            return null
        }
    }

    /**
     * 获取所有的广告缓存
     */
    fun getAll(): MutableList<ImpressionState> {
        // An empty list comes back when open has not succeeded or the query fails; if an exception
        // occurs partway through, rows already read are still returned.
        val result = ArrayList<ImpressionState>()

        database ?: return result

        var c: Cursor? = null
        try {
            // c is null when database is null, and then the loop below never runs.
            c = database?.rawQuery(StringFog.decrypt(""), null)
            while (c?.moveToNext() == true) {
                val state = ImpressionState()

                // Each column is found by name; getColumnIndex returns -1 for a missing column, in
                // which case the field keeps its ImpressionState default.
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.rowId = c.getInt(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.clickState = c.getInt(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.closeState = c.getInt(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.downloadState = c.getInt(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    // Flags are stored as integers, so 1 reads back as true and 0 as false.
                    state.visible = c.getInt(it) != 0
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.clickable = c.getInt(it) != 0
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.loaded = c.getInt(it) != 0
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.expired = c.getInt(it) != 0
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.startTime = c.getLong(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.createdTime = c.getLong(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.exposeTime = c.getLong(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.sspType = c.getInt(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.searchId = c.getString(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.sourceId = c.getInt(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.sspId = c.getInt(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.placementId = c.getString(it)
                }
                // A timer is rebuilt only when both its total and count columns exist, for example
                // 1500 ms over 3 intervals becomes Stopwatch(1500, 3); otherwise the default timer
                // stays.
                val totalMs = c.getColumnIndex(StringFog.decrypt(""))
                val count = c.getColumnIndex(StringFog.decrypt(""))
                if (count != -1 && totalMs != -1) {
                    state.exposeTimer = ImpressionState.Stopwatch(c.getLong(totalMs), c.getInt(count))
                }
                val totalMSClick = c.getColumnIndex(StringFog.decrypt(""))
                val countClick = c.getColumnIndex(StringFog.decrypt(""))
                if (countClick != -1 && totalMSClick != -1) {
                    state.clickTimer = ImpressionState.Stopwatch(c.getLong(totalMSClick), c.getInt(countClick))
                }
                val totalMSClose = c.getColumnIndex(StringFog.decrypt(""))
                val countClose = c.getColumnIndex(StringFog.decrypt(""))
                if (countClose != -1 && totalMSClose != -1) {
                    state.closeTimer = ImpressionState.Stopwatch(c.getLong(totalMSClose), c.getInt(countClose))
                }
                val totalMSVisible = c.getColumnIndex(StringFog.decrypt(""))
                val countVisible = c.getColumnIndex(StringFog.decrypt(""))
                if (countVisible != -1 && totalMSVisible != -1) {
                    state.visibleTimer = ImpressionState.Stopwatch(c.getLong(totalMSVisible), c.getInt(countVisible))
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.adUnitId = c.getString(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.sceneType = c.getInt(it)
                }
                c.getColumnIndex(StringFog.decrypt("")).takeIf { it != -1 }?.let {
                    state.clickTime = c.getLong(it)
                }

                result.add(state)
            }
        } catch (sqliteException: SQLiteException) {
            sqliteException.printStackTrace()
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            c?.close()
        }

        return result
    }

    /**
     * 清空
     */
    fun deleteAll() {
        // This runs synchronously on the caller's thread, so save tasks queued earlier may still
        // write rows after it returns.
        database ?: return
        try {
            database?.execSQL(StringFog.decrypt(""))
        } catch (e: SQLiteException) {
            e.printStackTrace()
        }
    }


    /**
     * 广告状态对象，转为ContentValues对象
     */
    private fun ImpressionState.toContentValues(): ContentValues = ContentValues().apply {
        // Column keys here must match those read in getAll and created by createTableSql. rowId is
        // not put, so insert lets SQLite assign it and update leaves it unchanged.
        put(StringFog.decrypt(""), clickState)
        put(StringFog.decrypt(""), closeState)
        put(StringFog.decrypt(""), downloadState)
        // Android binds Boolean values as 1 or 0, which matches the != 0 test in getAll.
        put(StringFog.decrypt(""), visible)
        put(StringFog.decrypt(""), clickable)
        put(StringFog.decrypt(""), loaded)
        put(StringFog.decrypt(""), expired)
        put(StringFog.decrypt(""), startTime)
        put(StringFog.decrypt(""), createdTime)
        put(StringFog.decrypt(""), exposeTime)
        put(StringFog.decrypt(""), sspType)
        put(StringFog.decrypt(""), searchId)
        put(StringFog.decrypt(""), sourceId)
        put(StringFog.decrypt(""), sspId)
        put(StringFog.decrypt(""), placementId)
        // Each Stopwatch is flattened into its total milliseconds and count, the two columns
        // getAll pairs up again.
        put(StringFog.decrypt(""), exposeTimer.getTotalMs())
        put(StringFog.decrypt(""), exposeTimer.getCount())
        put(StringFog.decrypt(""), clickTimer.getTotalMs())
        put(StringFog.decrypt(""), clickTimer.getCount())
        put(StringFog.decrypt(""), closeTimer.getTotalMs())
        put(StringFog.decrypt(""), closeTimer.getCount())
        put(StringFog.decrypt(""), visibleTimer.getTotalMs())
        put(StringFog.decrypt(""), visibleTimer.getCount())
        put(StringFog.decrypt(""), adUnitId)
        put(StringFog.decrypt(""), sceneType)
        put(StringFog.decrypt(""), clickTime)
    }
}
