/*
 * Sends log text to android.util.Log at five levels, with three overloads per level: one using the
 * object's own tag, one taking a caller tag, and one taking an AdSlot. The AdSlot overloads prefix
 * the slot's log label through formatMessage. The shared tag is assigned at its declaration and
 * again in init.
 */
package com.gardavio.android.armada.utility

import android.util.Log
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.AdSlot

object AppLog {

    private var tag = StringFog.decrypt("")

    init {
        tag = StringFog.decrypt("")
    }

    fun verbose(content: String) {
        Log.v(tag, content)
    }

    fun info(content: String) {
        Log.i(tag, content)
    }

    fun debug(content: String) {
        Log.d(tag, content)
    }

    fun warn(content: String) {
        Log.w(tag, content)
    }

    fun error(content: String) {
        Log.e(tag, content)
    }

    /**
     * The tag parameter shadows the object's field, so these overloads log under whatever tag the
     * caller passes.
     */
    fun verbose(tag: String, content: String) {
        Log.v(tag, content)
    }

    fun info(tag: String, content: String) {
        Log.i(tag, content)
    }

    fun debug(tag: String, content: String) {
        Log.d(tag, content)
    }

    fun warn(tag: String, content: String) {
        Log.w(tag, content)
    }

    fun error(tag: String, content: String) {
        Log.e(tag, content)
    }

    fun verbose(adConfig: AdSlot, msg: String) {
        Log.v(tag, formatMessage(adConfig, msg))
    }

    fun info(adConfig: AdSlot, msg: String) {
        Log.i(tag, formatMessage(adConfig, msg))
    }

    fun debug(adConfig: AdSlot, msg: String) {
        Log.d(tag, formatMessage(adConfig, msg))
    }

    fun warn(adConfig: AdSlot, msg: String) {
        Log.w(tag, formatMessage(adConfig, msg))
    }

    fun error(adConfig: AdSlot, msg: String) {
        Log.e(tag, formatMessage(adConfig, msg))
    }

    /**
     * Builds the text as a decrypted prefix, then the slot's getLogLabel() result, then a
     * decrypted separator, then the content, so every AdSlot overload uses the same layout.
     */
    private fun formatMessage(adConfig: AdSlot, content: String): String = StringFog.decrypt("") + adConfig.getLogLabel() + StringFog.decrypt("") + content
}
