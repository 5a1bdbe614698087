/*
 * Base for fragments that traces how long each page is shown. Resume starts a trace, pause ends it
 * with additionalPageInfo, and hide or show changes report visibility.
 */
package com.dorvitec.business.base

import androidx.fragment.app.Fragment
import com.dorvitec.business.wwkk

open class WKBaseFragment : Fragment() {

    /** Extra values recorded with this page's trace. */
    open val additionalPageInfo: Map<String, Any>?
        get() = null

    /**
     * The class's simple name, so all instances of one fragment class share a tag.
     */
    private val pageTag: String
        get() = javaClass.simpleName

    override fun onResume() {
        super.onResume()
        wwkk.tracer().traceFragmentStart(pageTag)
    }

    override fun onPause() {
        super.onPause()
        wwkk.tracer().traceFragmentEnd(this, pageTag, additionalPageInfo)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // hidden is inverted because the tracer takes whether the page is visible to the user.
        wwkk.tracer().traceFragmentIsVisibleToUser(this, pageTag, !hidden)
    }
}
