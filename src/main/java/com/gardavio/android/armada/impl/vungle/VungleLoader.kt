/*
 * Base loader for Vungle placements. requestMaterial chooses between offering the already cached
 * ad, asking Vungle to load, and waiting on VungleInitRegistry until SDK init finishes. requested
 * marks a request still waiting for a load callback. playPending marks material handed out and not
 * yet ended, which the materials clear through resetPlayPending. Subclasses build the material in
 * loadMaterial, and timeouts are turned off.
 */
package com.gardavio.android.armada.impl.vungle

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.impl.LoadImpl
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException

internal abstract class VungleLoader(id: Int, placement: String) :
    LoadImpl(id, placement) {
    private var requested = false
    private var playPending = false

    override fun getSspId(): Int {
        return 21
    }

    override fun requestMaterial(context: Context, count: Int) {
        val canPlay: Boolean
        val initialized: Boolean
        try {
            canPlay =
                com.vungle.warren.Vungle.canPlayAd(
                    mPlacement
                )
            initialized = com.vungle.warren.Vungle.isInitialized()
        } catch (e: java.lang.Exception) {
            // If canPlayAd or isInitialized throws, the failure is reported and neither flag is
            // changed.
            onLoadFailed(e)
            return
        }
        requested = true
        AdSdkBootstrap.start()

        // if canPlayAd is true and ad has not been played before
        if (!playPending && canPlay) {
            // Marking playPending keeps a second request from receiving the same cached ad: while
            // it is set and canPlayAd is still true, that request falls to the last branch and
            // fails.
            playPending = true
            requested = false
            /**
             * If vungle has finished loading, we don't need to call load ad.
             * */
            loadMaterial()
        } else if (!canPlay) {
            if (initialized) {
                com.vungle.warren.Vungle.loadAd(
                    mPlacement,
                    loadCallback
                )
            } else {
                // If vungle is still initializing cache and reload the ad.
                VungleInitRegistry.instance.register(
                    this
                )
            }
        } else {
            requested = false
            onLoadFailed(StringFog.decrypt(""))
        }
    }

    /**
     * Called by the registry after init succeeds; requested is still true from requestMaterial, so
     * onAdLoad goes on to deliver the material.
     */
    fun reloadAd() {
        com.vungle.warren.Vungle.loadAd(mPlacement, loadCallback)
    }

    fun failAd() {
        onLoadFailed(StringFog.decrypt(""))
    }

    fun resetPlayPending() {
        playPending = false
    }

    private val loadCallback = object : LoadAdCallback {
        override fun onAdLoad(id: String?) {
            if (mPlacement == id) {
                // The requested check drops load results that arrive when no request is waiting.
                if (requested) {
                    playPending = true
                    requested = false
                    // Vungle is ready to play an ad
                    loadMaterial()
                }
            }
        }

        override fun onError(id: String?, throwable: VungleException?) {
            if (mPlacement == id) {
                if (requested) {
                    requested = false
                    onLoadFailed(StringFog.decrypt(""))
                }
            }
        }
    }

    abstract fun loadMaterial()

    override fun onTimeOut() {
    }

    /**
     * Timeouts are not supported, which is why onTimeOut does nothing and the maximum timeout is
     * 0.
     */
    override fun supportTimeOut(): Boolean {
        return false
    }

    override fun getMaxTimeOutTime(): Long {
        return 0
    }

    override fun destroy() {
    }
}
