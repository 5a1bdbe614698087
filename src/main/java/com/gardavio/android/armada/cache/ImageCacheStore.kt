/*
 * Maps cache keys to image file paths through a content provider and keeps a least-recently-used
 * order in the time column. A lookup refreshes the entry's time. A save first trims old rows and
 * their files to stay near 50 entries or 5 MB, then replaces the key's row. Provider errors are
 * mostly printed and swallowed, so callers see a null path or a skipped write.
 */
package com.gardavio.android.armada.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.Clock
import java.io.File
import java.util.ArrayList

class ImageCacheStore(private val context: Context) : CacheDirectory {


    /**
     * Returns null when the query throws, finds no row, or lacks the path column; only the first
     * matching row is read.
     */
    @Synchronized
    override fun getCachedPath(key: String): String? {
        var cursor: Cursor? = null
        var path: String? = null

        // Look up the entry for the key
        try {
            cursor = context.contentResolver.query(
                CachedImageContentProvider.getContentUri(context), null,
                keyColumn + StringFog.decrypt(""), arrayOf(key), null
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (cursor != null) {
            // return the requested column
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(pathColumn)
                if (index >= 0) {
                    path = cursor.getString(index)
                }
            }
            cursor.close()
        }
        // update the access time on the entry
        if (path != null) {
            val cv = ContentValues()
            cv.put(timeColumn, Clock.now())
            try {
                context.contentResolver.update(
                    CachedImageContentProvider.getContentUri(context), cv,
                    keyColumn + StringFog.decrypt(""), arrayOf(key)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return path
    }

    @Synchronized
    override fun saveFile(key: String, path: String) {
        // Ensure that the cache limits have not been exceeded

        // Delete files that exceed maximum entries or size
        var cursor: Cursor? = null

        // Query to get all entries ordered by time
        try {
            cursor = context.contentResolver.query(
                CachedImageContentProvider.getContentUri(context), null, null, null, timeColumn
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val filesToDeleteList = ArrayList<String>()
        val pathsToDeleteList = ArrayList<String>()
        var count = 0
        var totalSize = 0L

        if (cursor != null) {
            // Move to the last, i.e. the most recently accessed
            if (cursor.moveToLast()) {
                // Rows with an empty path are passed without being counted, and a missing file
                // adds 0 bytes because File.length returns 0 for it. The loop stops once 50 rows
                // are counted or the summed length reaches maxSize, which is 5 * 1024 * 1024 =
                // 5,242,880 bytes.
                do {
                    // Count the newest entries until a limit is reached
                    var index = cursor.getColumnIndex(pathColumn)
                    if (index >= 0) {
                        val filePath = cursor.getString(index)
                        if (!TextUtils.isEmpty(filePath)) {
                            val file = File(filePath)
                            count++
                            totalSize += file.length()
                        }
                    }
                } while (cursor.moveToPrevious() && count < maxEntries && totalSize < maxSize)

                // Collect the older entries beyond the limits
                while (cursor.moveToPrevious()) {
                    val iKey = cursor.getColumnIndex(keyColumn)
                    val index = cursor.getColumnIndex(pathColumn)

                    if (index >= 0 && iKey >= 0) {
                        filesToDeleteList.add(cursor.getString(iKey))
                        pathsToDeleteList.add(cursor.getString(index))
                    }
                }
                // Delete the entries and their files
                for (filesToDel in filesToDeleteList) {
                    if (!TextUtils.isEmpty(filesToDel)) {
                        deleteEntry(filesToDel)
                    }
                }
                for (pathsToDel in pathsToDeleteList) {
                    if (!TextUtils.isEmpty(pathsToDel)) {
                        File(pathsToDel).delete()
                    }
                }
            }
            cursor.close()
        }
        // Replace any existing entry for the key
        deleteEntry(key)
        val cv = ContentValues()
        cv.put(keyColumn, key)
        cv.put(pathColumn, path)
        cv.put(timeColumn, Clock.now())
        try {
            context.contentResolver.insert(CachedImageContentProvider.getContentUri(context), cv)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Unlike the two public calls, this is not synchronized and catches only
     * IllegalArgumentException, so other provider exceptions reach the caller.
     */
    override fun deleteEntry(key: String) {
        try {
            context.contentResolver.delete(
                CachedImageContentProvider.getContentUri(context),
                keyColumn + StringFog.decrypt(""), arrayOf(key)
            )
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    /**
     * CacheDatabaseHelper reads these names to create the table. They are readable anywhere but
     * assigned only here.
     */
    companion object {

        var databaseName: String = StringFog.decrypt("")
            private set
        var tableName: String = StringFog.decrypt("")
            private set
        var keyColumn: String = StringFog.decrypt("")
            private set
        var pathColumn: String = StringFog.decrypt("")
            private set
        var timeColumn: String = StringFog.decrypt("")
            private set

        private val maxEntries = 50
        private val maxSize = (5 * 1024 * 1024).toLong() // 5 MB
    }
}
