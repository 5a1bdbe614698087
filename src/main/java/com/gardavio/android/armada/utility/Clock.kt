/*
 * Single source of wall-clock milliseconds; all three methods return the same value.
 */
package com.gardavio.android.armada.utility

object Clock {

    fun now(): Long = System.currentTimeMillis()

    fun currentTimeMillis(): Long = now()

    fun currentTime(): Long = now()
}
