/*
 * A one-method callback for whoever must react when the splash ends.
 */
package com.dorvitec.business.func.material.enterskip

/** Told when the enter-skip splash is over (counted down, skipped or its material closed). */
interface OnFinishListener {
    fun onFinish()
}
