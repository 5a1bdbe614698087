/*
 * Captures a view's position and size; left and top are absolute screen coordinates, while width
 * and height come from the last layout and are 0 before it.
 */
package com.gardavio.android.armada.utility

import android.view.View

class ViewBounds(val left: Int, val top: Int, val width: Int, val height: Int) {

    companion object {
        fun fromView(view: View): ViewBounds {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return ViewBounds(location[0], location[1], view.width, view.height)
        }
    }
}
