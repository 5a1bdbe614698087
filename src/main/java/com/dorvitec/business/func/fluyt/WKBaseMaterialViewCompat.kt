/*
 * FrameLayout container that asks Fluyt's armada to register a custom material view for a
 * material. It shows the view armada returns, or the custom view's root when armada returns null.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.android.fluyt.sdk.Fluyt
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial

/** Holds an embedded material rendered through the app's own material view. */
class WKBaseMaterialViewCompat : FrameLayout {

    /**
     * The three constructors match View's, so the container can be built in code or inflated from
     * XML.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun registerCustomMaterialView(materialView: ICustomMaterialView, material: IEmbeddedMaterial) {
        val view = Fluyt.armada.registerCustomMaterialView(materialView, material) ?: materialView.getRootView()
        // Old content is cleared and the view is detached from any previous parent first. addView
        // throws IllegalStateException for a view that still has a parent.
        removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        addView(view)
    }
}
