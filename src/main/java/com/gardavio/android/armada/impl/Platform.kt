/*
 * The ad networks the SDK knows; each AdPlatform object is built on one of these values.
 */
package com.gardavio.android.armada.impl

enum class Platform {
    cms, fb, alv, vg, unt
}
