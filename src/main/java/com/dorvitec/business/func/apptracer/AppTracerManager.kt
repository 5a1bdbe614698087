/*
 * Contract of the page and app-state tracer. Pages are traced by tag between start and end calls,
 * optionally with a PageType and extra session values, and fragments also report their visibility.
 * The tracer exposes the background state, the top activity, and app and page session ids that
 * callers can refresh. Listeners hear foreground and background changes.
 */
package com.dorvitec.business.func.apptracer

import android.app.Application
import androidx.fragment.app.Fragment

interface AppTracerManager {
    fun traceStart(tag: String)
    fun traceStart(tag: String, pageType: PageType)
    fun traceEnd(tag: String, isActivity: Boolean, pageType: PageType)
    fun traceEnd(tag: String, isActivity: Boolean, pageType: PageType, otherSession: Map<String, Any>?)

    val isApplicationInBackground: Boolean
    val isApplicationInForeground: String?
    val topActivity: String?

    fun register(application: Application)
    fun unregister(application: Application)

    fun traceFragmentStart(tag: String)
    fun traceFragmentEnd(fragment: Fragment, tag: String)
    fun traceFragmentEnd(fragment: Fragment, tag: String, otherSession: Map<String, Any>?)
    fun traceFragmentIsVisibleToUser(fragment: Fragment, tag: String, isFragmentVisible: Boolean)

    val appSessionId: String
    fun refreshAppSessionId(tag: String?)
    val pageSessionId: String
    fun refreshPageSessionId()

    fun create()
    fun init()
    fun destroy()
    fun doTest(handler: String)

    fun addAppStateChangedListener(listener: AppStateChangedListener)
    fun removeAppStateChangedListener(listener: AppStateChangedListener)
    /**
     * PageType.getPageType resolves a tag through AppTracerImpl's registerPageTypeMap and falls
     * back to a caller default for a tag that isn't there.
     */
    fun registerPageType(tag: String, pageType: PageType)
    fun unregisterPageType(tag: String)

    fun traceEvent(tag: String, pageType: PageType)
    fun traceEvent(tag: String, pageType: PageType, duration: Long)
}
