/*
 * Keeps a local SQLite database for cached policy data. When the database is first created at
 * version 1, onCreate runs one statement for each PolicyEvent kind (Request, Fill, NoFill,
 * Impression, Click, FastClick). Each statement builds its text from StringFog.decrypt pieces
 * around that event's tableName.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.beauty.shooting.girl.StringFog

/**
 * 本地数据库用于缓存 policy 相关数据
 */
class PolicyDbHelper(context: Context) : SQLiteOpenHelper(
    context, StringFog.decrypt(""), null, DB_VERSION
) {

    companion object {
        /**
         * The version passed to SQLiteOpenHelper. onCreate runs only when no database file exists
         * yet.
         */
        private const val DB_VERSION = 1
    }

    override fun onCreate(db: SQLiteDatabase?) {

        // The statement is the decrypted text joined around the event's tableName. Because db is
        // nullable in this signature, the `?.` call does nothing when db is null.
        db?.execSQL(
            StringFog.decrypt("") + PolicyEvent.Request.tableName + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )
        db?.execSQL(
            StringFog.decrypt("") + PolicyEvent.Fill.tableName + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )
        db?.execSQL(
            StringFog.decrypt("") + PolicyEvent.NoFill.tableName + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )
        db?.execSQL(
            StringFog.decrypt("") + PolicyEvent.Impression.tableName + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )
        db?.execSQL(
            StringFog.decrypt("") + PolicyEvent.Click.tableName + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )
        db?.execSQL(
            StringFog.decrypt("") + PolicyEvent.FastClick.tableName + StringFog.decrypt("") +
                    StringFog.decrypt("") + StringFog.decrypt("")
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }
}
