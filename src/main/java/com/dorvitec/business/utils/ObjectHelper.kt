/*
 * Throws a NullPointerException with the given message when the object is null; otherwise does
 * nothing.
 */
package com.dorvitec.business.utils

object ObjectHelper {
    fun requireNonNull(obj: Any?, message: String) {
        if (obj == null) throw NullPointerException(message)
    }
}
