/*
 * Opens the image cache's SQLite database at schema version 1 under ImageCacheStore's database
 * name, and on first creation builds its one table from decoded SQL fragments joined with
 * ImageCacheStore's table and column names.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.beauty.shooting.girl.StringFog

class CacheDatabaseHelper(context: Context) : SQLiteOpenHelper(context, ImageCacheStore.databaseName, null, 1) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        val itemTableCreate = StringFog.decrypt("") + ImageCacheStore.tableName + StringFog.decrypt("") + ImageCacheStore.keyColumn + StringFog.decrypt("") + ImageCacheStore.pathColumn + StringFog.decrypt("") + ImageCacheStore.timeColumn + StringFog.decrypt("")

        sqLiteDatabase.execSQL(itemTableCreate)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, i: Int, i1: Int) {

    }
}
