/*
 * Runs a block with the string only when non-null and non-empty.
 */
package com.dorvitec.business.utils

inline fun String?.ifNotNullOrEmpty(function: (String) -> Unit) {
    if (null != this && this.isNotEmpty()) function(this)
}
