/*
 * Passes start, stop and exit events for a BaseMaterial on to the listeners registered for each
 * kind. Every dispatch builds one ArmadaInfo from the material's slot name and ad request type,
 * then hands each listener the result of info.copy(). The three lists are copy-on-write, so
 * listeners can be added or removed while a dispatch is running.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.core.BaseMaterial
import java.util.concurrent.CopyOnWriteArrayList

object ListenerRegistry {
    /**
     * A forEach walks a snapshot of the list, so an add or remove made during a callback or from
     * another thread neither throws nor changes the dispatch already running. Adding the same
     * listener twice makes it run twice per event.
     */
    private val startListeners = CopyOnWriteArrayList<StartListener>()
    private val stopListeners = CopyOnWriteArrayList<StopListener>()
    private val exitListeners = CopyOnWriteArrayList<ExitListener>()

    /**
     * The info is built even when no listener is registered, so dispatch always reads the
     * material's slot name and ad request.
     */
    fun dispatchStart(ident: BaseMaterial) {
        val info = InfoBuilder.buildInfo(ident)
        startListeners.forEach { it.onStart(ident, info.copy()) }
    }

    fun addStartListener(listener: StartListener) {
        startListeners.add(listener)
    }

    /**
     * Removes one occurrence and returns true only if the listener was present.
     */
    fun removeStartListener(listener: StartListener): Boolean {
        return startListeners.remove(listener)
    }

    fun dispatchStop(ident: BaseMaterial) {
        val info = InfoBuilder.buildInfo(ident)
        stopListeners.forEach { it.onStop(ident, info.copy()) }
    }

    fun addStopListener(listener: StopListener) {
        stopListeners.add(listener)
    }

    fun removeStopListener(listener: StopListener): Boolean {
        return stopListeners.remove(listener)
    }

    fun dispatchExit(ident: BaseMaterial) {
        val info = InfoBuilder.buildInfo(ident)
        exitListeners.forEach { it.onExit(ident, info.copy()) }
    }

    fun addExitListener(listener: ExitListener) {
        exitListeners.add(listener)
    }

    fun removeExitListener(listener: ExitListener): Boolean {
        return exitListeners.remove(listener)
    }

    interface StartListener {
        fun onStart(ident: BaseMaterial, info: ArmadaInfo)
    }

    interface StopListener {
        fun onStop(ident: BaseMaterial, info: ArmadaInfo)
    }

    interface ExitListener {
        fun onExit(ident: BaseMaterial, info: ArmadaInfo)
    }

    object InfoBuilder {
        fun buildInfo(ident: BaseMaterial): ArmadaInfo {
            return ArmadaInfo().also {
                it.setName(ident.getSlotName())
                it.setType(ident.getAdRequest().type)
            }
        }
    }
}
