/*
 * attachBaseContext is protected in ContextWrapper, so this public wrapper lets the Unity code set
 * this activity's base context from outside.
 */
package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.content.Context

/** An Activity that is never started: it only carries the host context for the Unity SDK. */
internal class ContextActivity : Activity() {
    fun attachHostContext(context: Context) {
        attachBaseContext(context)
    }
}
