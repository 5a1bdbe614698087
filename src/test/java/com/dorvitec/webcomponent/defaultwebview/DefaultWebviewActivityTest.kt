/*
 * Tests the default web screen. Opening a URL through wwkk.webview() starts
 * DefaultWebviewActivity, which loads the page, registers the JS bridge, and fills a toolbar with
 * a title, a reload button and a navigate button. A token update, whether pushed through
 * ExtendsWebComponent or through the Activator, reloads the page with the token appended and sets
 * it in the cookie for the page's host. A start intent without a URL must close the screen during
 * setup.
 */
package com.dorvitec.webcomponent.defaultwebview

import android.content.Intent
import android.webkit.CookieManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dorvitec.business.awaitToken
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.waitFor
import com.dorvitec.business.webview.WebViewManagerImpl
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultWebviewActivityTest {

    /**
     * Used both as the address to open and as the expected toolbar title.
     */
    private val url = "https://pages.test/help"

    @Test
    fun opensTheUrlWithToolbarReloadAndBack() {
        wwkk.webview().open(url)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(DefaultWebviewActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.webview)
        assertEquals(url, web.lastLoadedUrl)
        // The bridge must already be registered when setup ends, before any page call could reach
        // it.
        assertNotNull(web.getJavascriptInterface(WebViewManagerImpl.JS_NAME))
        val toolbar = activity.findViewById<Toolbar>(R.id.webcomponent_toolbar)
        // the title extra shares the URL's blank key, so the title shows the URL
        assertEquals(url, toolbar.findViewById<TextView>(R.id.webview_title).text.toString())

        toolbar.findViewById<ImageButton>(R.id.reload_web_btn).performClick()
        // reloadInvocations counts reload calls on the shadow, and a reload must leave the screen
        // open.
        assertEquals(1, web.reloadInvocations)
        assertFalse(activity.isFinishing)

        // a new token is appended to the page address (its separators are blank) and the page loads again
        ExtendsWebComponent.getInst().notifyTokenUpdated("t0k")
        assertEquals(url + "t0k", web.lastLoadedUrl)

        // no page history to go back to: the navigate button closes the screen
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is ImageButton && it.id != R.id.reload_web_btn }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefreshedTokenReplacesTheFormerInTheAddressAndTheCookie() {
        awaitToken()
        // The first token is saved so the loop ends with the account back on it rather than on
        // "x".
        val first = wwkk.getToken()
        // a host of its own: screens of the other tests still hear token updates and set their cookies
        val page = "https://account.test/help"
        wwkk.webview().open(page)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val web = shadowOf(Robolectric.buildActivity(DefaultWebviewActivity::class.java, intent).setup().get().webview)
        // refreshed to another token, then back to the first
        for (token in listOf("x", first)) {
            Activator.getInstance(wwkk.app()).updateToken(token)
            // Each update reaches the page later, so the test waits for the address ending in the
            // new token instead of checking at once.
            assertTrue(waitFor { web.lastLoadedUrl == page + token })
            // the cookie is the token alone (its name and separators are blank)
            assertTrue(CookieManager.getInstance().getCookie(page).contains(token))
        }
    }

    @Test
    fun withoutUrlTheScreenCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), DefaultWebviewActivity::class.java)
        // This intent carries no URL extra, so setup alone must leave the activity finishing.
        assertTrue(Robolectric.buildActivity(DefaultWebviewActivity::class.java, intent).setup().get().isFinishing)
    }
}
