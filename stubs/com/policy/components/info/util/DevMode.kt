// Stands in for the maker's privacy-policy library (com.policy.components): its debug switch.
package com.policy.components.info.util

object DevMode {
    @JvmField
    var sEnable = false
}
