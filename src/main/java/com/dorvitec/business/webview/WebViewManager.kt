/*
 * A one-method contract for opening a URL in a web screen.
 */
package com.dorvitec.business.webview

interface WebViewManager {
    /** Opens [url] in the app's web view screen. */
    fun open(url: String)
}
