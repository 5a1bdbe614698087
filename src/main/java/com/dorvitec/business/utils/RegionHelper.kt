/*
 * Names the push service's region after the cached server region.
 */
package com.dorvitec.business.utils

import com.dorvitec.business.locating.ServerLocator

object RegionHelper {

    /** The region names the push service is asked for. */
    object Opa {
        fun getRegion(): String = ServerLocator.getServerRegion(false).name

        /**
         * For example, EU gives "EU_TEST".
         */
        fun getTestRegion(): String = getRegion() + "_TEST"
    }
}
