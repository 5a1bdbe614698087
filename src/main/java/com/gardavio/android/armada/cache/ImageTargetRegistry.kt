/*
 * Tracks live ImageTargets so that each ImageView stays bound to one URL, and so targets can be
 * released by material or by activity. Binding a new URL releases the view's old targets, then
 * creates a fresh one and hands it to CacheManager to load. Binding the same URL again does
 * nothing.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterial

object ImageTargetRegistry {


    private val targets: HashSet<ImageTarget> = HashSet()


    fun bindTarget(material: EmbeddedMaterial, imageView: ImageView, url: String, displayType: MaterialImageType) {

        // Matches are collected and removed after the loop, because removing from the HashSet
        // while iterating over it throws ConcurrentModificationException.
        val targetsToRemove = ArrayList<ImageTarget>()
        var found = false

        for (c in targets) {
            if (c.imageView === imageView && url == c.key) {
                found = true
            } else if (c.imageView === imageView && url != c.key) {

                if (c.release()) {
                    targetsToRemove.add(c)
                }
            }
        }

        targets.removeAll(targetsToRemove)

        // A new target is made only if the view has none for this URL, so repeated binds do not
        // reload.
        if (!found) {
            val c = ImageTarget(material, imageView, url, displayType)
            targets.add(c)
            CacheManager.getInstance().loadTarget(url, c)
        }
    }


    /**
     * Follows the same replacement rules as bindTarget, but always creates an ImageViewTarget with
     * display type Bn.
     */
    fun bindDefaultTarget(material: EmbeddedMaterial, imageView: ImageView, url: String) {

        val targetsToRemove = ArrayList<ImageTarget>()
        var found = false

        for (c in targets) {
            if (c.imageView === imageView && url == c.key) {
                found = true
            } else if (c.imageView === imageView && url != c.key) {

                if (c.release()) {
                    targetsToRemove.add(c)
                }
            }
        }

        targets.removeAll(targetsToRemove)

        if (!found) {
            val c = ImageViewTarget(material, imageView, url, MaterialImageType.Bn)
            targets.add(c)
            CacheManager.getInstance().loadTarget(url, c)
        }
    }

    fun removeTargetsOfMaterial(material: EmbeddedMaterial) {
        val targetsToRemove = ArrayList<ImageTarget>()
        for (c in targets) {
            // Compared by identity, so a distinct material object that is equal to this one
            // matches nothing.
            if (material === c.material) {
                if (c.release()) {
                    targetsToRemove.add(c)
                }
            }
        }
        targets.removeAll(targetsToRemove)
    }

    /**
     * Remove all targets referencing an activity so we don't leak memory
     */
    fun removeTargetsOfActivity(activity: Activity) {
        val targetsToRemove = ArrayList<ImageTarget>()
        for (c in targets) {
            // Matches on the recorded hash rather than the Activity object, and a target that
            // found no Activity holds 0.
            if (activity.hashCode() == c.activityHash) {
                if (c.release()) {
                    targetsToRemove.add(c)
                }
            }
        }
        targets.removeAll(targetsToRemove)
    }
}
