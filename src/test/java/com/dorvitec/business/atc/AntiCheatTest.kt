/*
 * Drives the touch anti-cheat path end to end. Touches dispatched on the main screen are
 * collected, and the processor's worker thread writes them as a serialized AtData file in
 * filesDir. That file is uploaded when the processor's timer message fires. A MockWebServer stands
 * in for the backend through the CMD.BASE_PROPERTY system property; its dispatcher records root
 * uploads and chooses each answer code by their order. The activation token must be awaited before
 * the activity opens, and tearDown clears the property and stops the server so neither outlives
 * the test.
 */
package com.dorvitec.business.atc

import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import com.dorvitec.business.awaitToken
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.waitFor
import com.gardavio.android.armada.http.CMD
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ObjectInputStream
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AntiCheatTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Written from the server's dispatch thread and read on the test thread, hence the
     * copy-on-write list.
     */
    private val uploads = CopyOnWriteArrayList<RecordedRequest>()

    @After
    fun tearDown() {
        System.clearProperty(CMD.BASE_PROPERTY)
        server.shutdown()
    }

    // the touch files: named by their time, straight in filesDir (the folder name is blank)
    private fun touchFiles() = app.filesDir.listFiles()!!.filter { it.name.all(Char::isDigit) }

    // what the 30-second timer of the processor does
    private fun timerTick() {
        // Reflection reaches the processor's private handler. Sending it the same empty message
        // the timer sends triggers an upload without waiting 30 s.
        val handler = AntiCheatProcessor::class.java.getDeclaredField("mWorkingHandler").apply { isAccessible = true }
        (handler.get(AntiCheatCollector.getProcessor()) as Handler).sendEmptyMessage(1)
    }

    @Test
    fun touchesOnTheMainScreenAreFiledAndUploaded() {
        // other start traffic shares the address; the upload goes to its root (its path is blank)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/") "{\"\":${if (uploads.add(request) && uploads.size == 1) 5 else 0}}" else "{}")
        }
        server.start()
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
        awaitToken()
        val main = Robolectric.buildActivity(WKBaseMainBaseActivity::class.java).setup().get()
        // One base time for all three events: down at t, move at t+40 and up at t+80, with x at
        // 50, 51 and 52, so they form one gesture.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 40, action, 50f + i, 80f, 0))
        }
        var saved: AtData? = null
        // the processor's thread writes the file: read it once it is whole
        assertTrue(waitFor {
            // Reading can fail while the file is half written; runCatching turns that into null,
            // so the wait simply retries.
            saved = touchFiles().singleOrNull()?.let { f -> runCatching { ObjectInputStream(f.inputStream()).use { it.readObject() as AtData } }.getOrNull() }
            saved != null
        })
        // Three events were dispatched, so the saved record holds three entries.
        assertEquals(3, saved!!.mes.size)

        // an answer with a non-zero code keeps the file for the next tick; code 0 deletes it
        timerTick()
        assertTrue(waitFor { uploads.size == 1 })
        assertEquals("POST", uploads[0].method)
        // The non-zero first answer left the file in place for the next tick.
        assertEquals(1, touchFiles().size)
        timerTick()
        assertTrue(waitFor { touchFiles().isEmpty() })
        assertEquals(2, uploads.size)
    }
}
