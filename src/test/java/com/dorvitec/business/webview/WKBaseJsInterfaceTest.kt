/*
 * Exercises the bridge that web pages call. pageBridge opens a URL through the webview manager,
 * builds the started screen, and takes the object registered under WebViewManagerImpl.JS_NAME. The
 * tests call its methods as a page would. They also check the static JSON-to-map parser on valid,
 * invalid and empty input.
 */
package com.dorvitec.business.webview

import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WKBaseJsInterfaceTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun pageBridge(): WKBaseJsInterface {
        wwkk.webview().open("https://pages.test/a")
        val screen = Robolectric.buildActivity(DefaultWebviewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The shadow returns whatever was added under that name, and the cast fails if an object
        // of another type was registered.
        return shadowOf(screen.webview).getJavascriptInterface(WebViewManagerImpl.JS_NAME) as WKBaseJsInterface
    }

    @Test
    fun answersThePageCalls() {
        val js = pageBridge()
        assertEquals(app.packageName, js.getPackageName())
        js.setKey("page.key", "v1")
        // A value set through the bridge must be read back under the same key.
        assertEquals("v1", js.getKey("page.key"))
        assertEquals("fallback", js.getParamStringValue("param", "fallback"))
        // Asking to launch a package that is not installed must return false.
        assertFalse(js.launchApp("no.such.app"))

        // Opening a new tab must start another DefaultWebviewActivity, with the new URL in
        // EXTRA_STRING_URL.
        js.openInNewTab("https://pages.test/b")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebviewActivity::class.java.name, next.component!!.className)
        assertEquals("https://pages.test/b", next.getStringExtra(DefaultWebviewActivity.EXTRA_STRING_URL))
    }

    @Test
    fun pageUsageJsonBecomesAMapAndBadJsonIsKeptWhole() {
        assertEquals(mapOf("a" to 1, "b" to "x"), WKBaseJsInterface.parseJsonToUsageMap("{\"a\":1,\"b\":\"x\"}"))
        // Input that is not JSON is not dropped but comes back whole as one entry, while empty
        // input gives an empty map.
        assertEquals(mapOf("" to "not json"), WKBaseJsInterface.parseJsonToUsageMap("not json"))
        assertEquals(emptyMap<String, Any>(), WKBaseJsInterface.parseJsonToUsageMap(""))
    }
}
