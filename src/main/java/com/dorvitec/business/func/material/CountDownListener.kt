/*
 * Callback with a millisecond value. Its listener is set through
 * MaterialManagerImpl.setResumeCountDown.
 */
package com.dorvitec.business.func.material

/** Hears the resume transition page count down, once a second. */
interface CountDownListener {
    fun onCountDown(millis: Long)
}
