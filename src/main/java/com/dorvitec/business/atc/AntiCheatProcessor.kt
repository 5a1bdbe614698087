/*
 * Buffers anti-cheat records on disk and uploads them in batches from one background thread.
 * saveData posts each record to WorkingHandler, which serializes it into its own file under the
 * app's files directory. A Timer posts an upload message every CHECK_PERIOD; on that message the
 * handler groups the cached files into batches capped by count and total size, POSTs each batch as
 * JSON through OkHttp, and deletes a batch's files only when the server answers with code 0. Save
 * and upload messages run one at a time on the HandlerThread's looper, in arrival order. A daily
 * counter in shared preferences and the per-session sendCount throttle uploads off WiFi and stop
 * new records being cached once the daily limit is reached.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.net.okhttp.HttpClient
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 *
 * anti cheat 处理类
 *
 * 主要实现：
 * 通过将数据存放到文件缓存中，之后再进行上传操作
 *
 */
internal class AntiCheatProcessor {

    /**
     * Thread whose looper runs every save and upload message, so disk and network work never runs
     * on the caller's thread.
     */
    private val mHandlerThread = HandlerThread(StringFog.decrypt(""))

    /**
     * Assigned in init only after the thread has started, because the looper is only available
     * once the thread is running.
     */
    private val mWorkingHandler: WorkingHandler

    private val mGson: Gson

    /**
     * Null means no schedule is active; startTimerCheck uses that to avoid scheduling twice.
     */
    private var mTimer: Timer? = null

    /**
     * Counts requests that got an HTTP response since creation or the last resetSendCount; it
     * lives only in memory, unlike the daily count.
     */
    private var sendCount = 0 //当次会话的发送数量


    /**
     * Order matters: the thread starts before its looper is read, and the handler exists before
     * the timer can fire and post to it.
     */
    init {
        mHandlerThread.start()
        mWorkingHandler = WorkingHandler(mHandlerThread.looper)
        mGson = GsonBuilder().disableHtmlEscaping().create()
        startTimerCheck()
    }

    /**
     * First tick comes one CHECK_PERIOD after creation, then one every period; the timer thread
     * only posts WHAT_UPLOAD, so the upload itself runs on the handler thread.
     */
    private fun startTimerCheck() {
        if (mTimer == null) {
            mTimer = Timer()
            mTimer?.schedule(object : TimerTask() {
                override fun run() {
                    mWorkingHandler.sendEmptyMessage(WHAT_UPLOAD)
                }
            }, CHECK_PERIOD, CHECK_PERIOD)
        }
    }

    /**
     * Clears mTimer after cancelling so a later startTimerCheck can create a new Timer.
     */
    private fun stopTimerCheck() {
        mTimer?.cancel()
        mTimer = null
    }

    /**
     * Stops the worker looper; messages still queued, including records not yet written, are no
     * longer handled.
     */
    fun quit() {
        mHandlerThread.quit()
    }

    /**
     * Records whose mes is null are dropped without notice; others are handed to the worker
     * thread, so callers never wait on file I/O.
     */
    fun saveData(data: AtData?) {
        if (data?.mes == null) {
            return
        }
        mWorkingHandler.sendMessage(mWorkingHandler.obtainMessage(WHAT_SAVE, data))
        if (wwkk.isDebug) {
            Log.i(StringFog.decrypt(""), StringFog.decrypt("") + data)
        }
    }

    /**
     * Copies the batch and then empties the caller's list, so the list ends empty whatever the
     * outcome. The request blocks on the handler thread, and the method returns true only for HTTP
     * 200 with a body whose JSON code field is 0.
     */
    private fun upload(list: ArrayList<AtData?>?): Boolean {
        if (list.isNullOrEmpty()) {
            return false
        }
        val datas = ArrayList(list)
        list.removeAll(datas)
        // Besides the records, the map carries screen width and height, the in-section movement
        // flag, proxy info, downstream bandwidth and the app version code.
        var map: MutableMap<String, Any?> = HashMap()
        map[StringFog.decrypt("")] = datas
        map[StringFog.decrypt("")] = Utils.getTrueScreenWidth(wwkk.app()).toString()
        map[StringFog.decrypt("")] = Utils.getTrueScreenHeight(wwkk.app()).toString()
        map[StringFog.decrypt("")] = if (AntiCheatHelper.get()?.isMoveInSection == true) StringFog.decrypt("") else StringFog.decrypt("")
        map[StringFog.decrypt("")] = AntiCheatHelper.getProxy()
        map[StringFog.decrypt("")] = AntiCheatHelper.getLinkDownstreamBandwidthKbps().toString()
        map[StringFog.decrypt("")] = StringFog.decrypt("")
        map[StringFog.decrypt("")] = Utils.getVersionCode(wwkk.app().applicationContext).toString()

        var encrypt: String? = null
        try {
            val env = mGson.toJson(map)
            encrypt = CoreHelper.set(env)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If CoreHelper.set fails or returns an empty string, the plain map is sent; otherwise it
        // is replaced by a two-entry map holding the encoded string.
        if (!TextUtils.isEmpty(encrypt)) {
            map = HashMap()
            map[StringFog.decrypt("")] = encrypt ?: ""
            map[StringFog.decrypt("")] = StringFog.decrypt("")
        }
        val payload = HashMap<String, Any>()
        // The inner map is serialized to a string and nested as a value, so the body carries JSON
        // inside a JSON string.
        payload[StringFog.decrypt("")] = mGson.toJson(map)
        payload[StringFog.decrypt("")] = StringFog.decrypt("")
        val body = RequestBody.create(MediaType.parse(CONTENT_TYPE_JSON), mGson.toJson(payload))
        val url = StringBuilder(StringFog.decrypt("")).append(DavinciHelper.domain).append(SERVER_API)
        val build = Request.Builder().url(url.toString()).post(body)
        val authToken = wwkk.getToken()
        // The authorization header is added only when a token is present; without it the request
        // is still sent.
        if (!TextUtils.isEmpty(authToken)) {
            try {
                build.addHeader(StringFog.decrypt(""), StringFog.decrypt("") + authToken)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val client = HttpClient.getClient()
        // With no client the batch's files are kept on disk for the next tick.
        if (client == null) {
            onUploadFailed(StringFog.decrypt(""))
            return false
        }
        val newCall = client.newCall(build.build())
        try {
            val response = newCall.execute()
            // Incremented before the status check, so error responses also count toward the
            // session limit; an IOException from execute leaves the count unchanged.
            sendCount += 1//发送一次，次数自增
            val responseBody = response.body()
            if (response.code() == 200 && responseBody != null) {
                val jsonObject = JSONObject(responseBody.string())
                val code = jsonObject.getInt(StringFog.decrypt(""))
                if (code == 0) {
                    return true
                } else {
                    onUploadFailed(StringFog.decrypt("") + code)
                }
            } else {
                onUploadFailed(StringFog.decrypt("") + response.code())
            }
        } catch (e: IOException) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        } catch (e: JSONException) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        } catch (e: Exception) {
            onUploadFailed(StringFog.decrypt(""))
            e.printStackTrace()
        }
        return false
    }

    /**
     * Failures are only logged, and only in debug builds; there is no retry beyond the next timer
     * tick.
     */
    private fun onUploadFailed(msg: String) {
        if (wwkk.isDebug) {
            Log.i(StringFog.decrypt(""), StringFog.decrypt("") + msg)
        }
    }

    fun resetSendCount() {
        sendCount = 0
    }

    /*==========文件缓存区相关===========*/

    private fun prepareUpload() {
        // Batches follow listFiles order, which is unsorted. Each file is added to the batch; if
        // that pushes the batch over a limit, the file is taken out, the batch is sent without it,
        // and a new batch starts with it. Example: 101 small files send 100, then the remaining 1
        // after the loop.
        val files = getFolder(wwkk.app()).listFiles() ?: return
        if (files.isNullOrEmpty()) {
            return
        }
        var waitingUploadFiles = ArrayList<File>()
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + files.size)
        for (file in files) {
            waitingUploadFiles.add(file)
            if (isReachedThreshold(waitingUploadFiles)) {
                waitingUploadFiles.remove(file)
                wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + waitingUploadFiles.size)
                generateAndUpload(waitingUploadFiles)
                waitingUploadFiles = ArrayList()
                waitingUploadFiles.add(file)
            }
        }
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + waitingUploadFiles.size)
        generateAndUpload(waitingUploadFiles)
    }

    /**
     * 检测当前的待上传文件列表是否已经达到可发送的阈值
     */
    private fun isReachedThreshold(waitingUploadFiles: ArrayList<File>?): Boolean {
        // Limits are strict greater-than: exactly 100 files or exactly 1,048,576 bytes still fits
        // in one batch.
        if (waitingUploadFiles.isNullOrEmpty()) {
            return false
        }
        val isExceedingFileCount = waitingUploadFiles.size > SINGLE_MAXIMUM_UPLOAD_FILE_COUNT
        var totalSize = 0L
        waitingUploadFiles.forEach {
            totalSize += it.length()
        }
        val isExceedingFileSize = totalSize > SINGLE_MAXIMUM_UPLOAD_FILE_SIZE
        return isExceedingFileCount || isExceedingFileSize
    }


    /**
     * 判断当前的文件列表是否可以向后台上传
     * 主要判断网络情况与日发送数量情况
     */
    private fun canUpload(): Boolean {
        //非WiFi情况下，单日次数与当次会话次数都已超限时不上传；WiFi情况下不限制发送次数
        if (checkUploadCountExceeding() && sendCount >= MAX_SEND_COUNT_NOT_WIFI) {
            // Uploads are refused only when all three hold: daily count at 40 or more, session
            // count at 6 or more, and no WiFi. With 40 daily sends but 3 session sends, the upload
            // still goes ahead.
            if (!NetworkUtils.isWifi(wwkk.app().applicationContext)) {
                return false
            }
        }
        return true
    }

    /**
     * 检测单日发送次数是否已经超过最大值
     *
     * true 为超过指定次数
     * false 没有超过
     */
    private fun checkUploadCountExceeding(): Boolean {
        // The stored time is that of the last successful upload. When it is not today, including
        // the default 0, the daily counter is reset to 0 and false is returned.
        if (DateUtils.isToday(SharePreUtils.getInstance().getLong(StringFog.decrypt(""), 0))) {
            val count = SharePreUtils.getInstance().getInt(StringFog.decrypt(""), 0)
            wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + count)
            return count >= MAX_SEND_COUNT_ONE_DAY
        } else {//不是今天
            SharePreUtils.getInstance().putInt(StringFog.decrypt(""), 0)
        }
        return false
    }

    /**
     * Once the daily limit is reached, new records are dropped instead of cached. Each record goes
     * to its own file via Java serialization.
     */
    private fun saveToFile(data: AtData) {
        try {
            if (checkUploadCountExceeding()) {
                return
            }
            checkCacheFileSize()
            val saveFile = getSaveFile(getFolder(wwkk.app()))
            ObjectOutputStream(FileOutputStream(saveFile)).use {
                it.writeObject(data)
                it.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    private fun checkCacheFileSize() {
        val files = getFolder(wwkk.app()).listFiles()
        // Above 5000 files the count is recorded, files are sorted by path name, and the first
        // 1000 are deleted; for timestamp names of equal length those are the oldest. Example:
        // 5001 files leave 4001 before the new one is written.
        if (files.size > 5000) {
            wwkk.dp().record(DPConst.BASE_PATH + StringFog.decrypt(""), files.size)
            Arrays.sort(files)
            for (index in 0..999) {
                try {
                    files[index].delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Files that cannot be read are skipped, but they stay in files, so they are deleted with the
     * rest when the batch succeeds.
     */
    private fun generateAndUpload(files: ArrayList<File>) {
        val data = ArrayList<AtData?>()
        files.forEach {
            try {
                ObjectInputStream(FileInputStream(it)).use { input ->
                    val atData = input.readObject() as AtData
                    data.add(atData)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        }
        // On failure nothing is counted or deleted, so the same files are retried on a later tick.
        if (upload(data)) {
            recordUploadCount()
            files.forEach {
                try {
                    it.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 记录上传次数，主要用于单日上传限制
     */
    private fun recordUploadCount() {
        // The timestamp makes the stored count belong to today for checkUploadCountExceeding; the
        // count rises by one for each successful batch.
        SharePreUtils.getInstance().putLong(StringFog.decrypt(""), System.currentTimeMillis())
        val count = SharePreUtils.getInstance().getInt(StringFog.decrypt(""), 0)
        SharePreUtils.getInstance().putInt(StringFog.decrypt(""), count + 1)
    }

    /**
     * Names the file after the current millisecond; if that name is taken it steps back 1 ms until
     * it finds a free one. Example: if 1000 exists, 999 is tried next.
     */
    private fun getSaveFile(parent: File): File {
        var file: File
        var timestamp = System.currentTimeMillis()
        do {
            file = File(parent, "$timestamp")
            timestamp -= 1
        } while (file.exists())
        return file
    }

    /**
     * Creates the cache folder on first use; the mkdir result is not checked.
     */
    private fun getFolder(context: Context): File {
        val file = File(context.filesDir, PATH_ANTICHEAT)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }


    inner class WorkingHandler(looper: Looper) : Handler(looper) {

        /**
         * Every exception is caught so one bad message cannot stop the looper. After each upload
         * tick the movement state is reset, even when canUpload refused.
         */
        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    WHAT_UPLOAD -> {
                        if (canUpload()) {
                            prepareUpload()
                        }
                        AntiCheatHelper.get()?.resetMoveState()
                    }
                    WHAT_SAVE -> {
                        saveToFile(msg.obj as AtData)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private val CONTENT_TYPE_JSON = StringFog.decrypt("")

        //时间检测周期为30s
        private const val CHECK_PERIOD = 30 * 1000L

        private val PATH_ANTICHEAT = StringFog.decrypt("")

        private val SERVER_API = StringFog.decrypt("")

        /**
         * Message codes that handleMessage uses to tell upload ticks from save requests.
         */
        private const val WHAT_UPLOAD = 1

        private const val WHAT_SAVE = 2

        /**
         * 非WiFi网络下，单次会话最大发送次数
         */
        private const val MAX_SEND_COUNT_NOT_WIFI = 6

        /**
         * 1天的最大发送次数
         */
        private const val MAX_SEND_COUNT_ONE_DAY = 40

        /**
         * 单次最大上传文件数量
         */
        private const val SINGLE_MAXIMUM_UPLOAD_FILE_COUNT = 100

        /**
         * 单次最大上传的文件大小（1M）
         *
         */
        private const val SINGLE_MAXIMUM_UPLOAD_FILE_SIZE = 1 * 1024 * 1024
    }
}
