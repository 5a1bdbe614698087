/*
 * Sends a recorded data point to a local MockWebServer whose URL is set as the CMD.BASE_PROPERTY
 * system property. It then reads the requests that arrive until it finds a body carrying both the
 * point's name and the account's dp_type.
 */
package com.dorvitec.business.func.record.dp

import com.dorvitec.business.wwkk
import com.gardavio.android.armada.http.CMD
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DataPointsTest {

    @Test
    fun recordsAreSentToTheServerSetting() {
        val server = MockWebServer()
        // Each request the client sends takes the next queued response, a body holding an empty
        // JSON object.
        repeat(5) { server.enqueue(MockResponse().setBody("{}")) }
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
        try {
            wwkk.dp().record("job_point", "v")
            wwkk.dp().send()
            // the point goes out under the account's dp_type
            val bodies = generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }.map { it.body.readUtf8() }
            assertTrue(bodies.any { it.contains("job_point") && it.contains("\"business\"") })
        } finally {
            // The property and the server are cleared in finally, so a failed assertion leaves no
            // base URL pointing at a dead server.
            System.clearProperty(CMD.BASE_PROPERTY)
            server.shutdown()
        }
    }
}
