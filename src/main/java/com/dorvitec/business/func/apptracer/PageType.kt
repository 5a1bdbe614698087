/*
 * getPageType returns an entry's name verbatim, so renaming an entry changes the string it yields.
 * It falls back to the default when the tracer isn't an AppTracerImpl.
 */
package com.dorvitec.business.func.apptracer

import com.dorvitec.business.wwkk

enum class PageType {
    activity,
    fragment,
    fluyt,
    count,
    all_duration;

    companion object {
        /** The name of the type registered for [tag], else of [default]. */
        fun getPageType(tag: String, default: PageType): String =
            ((wwkk.tracer() as? AppTracerImpl)?.registerPageTypeMap?.get(tag) ?: default).name
    }
}
