/*
 * Per-request holder for one material space. The constructor fixes the davinciId and the click,
 * close and fetch callbacks, and setters add whichever render target the request uses. The
 * ArmadaViewCompat, parent ViewGroup and Context are held weakly, while the WKBase compat, custom
 * view and incentive listener are held strongly. After clear, every getter returns null and only
 * davinciId remains.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup

import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.dorvitec.business.func.fluyt.FluytManager.IFetchCallBack

import java.lang.ref.WeakReference

/** What one show/fetch request of a material space keeps until its material is loaded. */
class MaterialConfig(
    val davinciId: Int,
    private var clickListenerProxy: OnMaterialClickListenerProxy?,
    private var closeListenerProxy: OnMaterialCloseListenerProxy?,
    private var fetchCallback: IFetchCallBack?
) {
    /**
     * Weak, so a pending request does not keep a page's view alive. Callers must check get() for
     * null.
     */
    private var materialViewCompat: WeakReference<ArmadaViewCompat>? = null
    /**
     * Held strongly, unlike the ArmadaViewCompat, until clear runs.
     */
    private var wkBaseMaterialViewCompat: WKBaseMaterialViewCompat? = null
    private var customMaterialView: ICustomMaterialView? = null
    private var parentView: WeakReference<ViewGroup>? = null
    private var context: WeakReference<Context>? = null
    private var incentiveListener: IIncentiveMaterialListener? = null

    fun setMaterialViewCompat(compat: WeakReference<ArmadaViewCompat>) {
        materialViewCompat = compat
    }

    fun getMaterialViewCompat(): WeakReference<ArmadaViewCompat>? = materialViewCompat

    fun setWKBaseMaterialViewCompat(compat: WKBaseMaterialViewCompat) {
        wkBaseMaterialViewCompat = compat
    }

    fun getWKBaseMaterialViewCompat(): WKBaseMaterialViewCompat? = wkBaseMaterialViewCompat

    fun setCustomMaterialView(view: ICustomMaterialView) {
        customMaterialView = view
    }

    fun getCustomMaterialView(): ICustomMaterialView? = customMaterialView

    fun setParentView(parent: WeakReference<ViewGroup>) {
        parentView = parent
    }

    fun getParentView(): WeakReference<ViewGroup>? = parentView

    /**
     * Wrapped here, while the other weak setters receive a WeakReference ready-made. getContext
     * unwraps it and returns null once the Context is collected.
     */
    fun setContext(ctx: Context) {
        context = WeakReference(ctx)
    }

    fun getContext(): Context? = context?.get()

    fun setMaterialIncentiveListener(listener: IIncentiveMaterialListener) {
        incentiveListener = listener
    }

    fun getMaterialIncentiveListener(): IIncentiveMaterialListener? = incentiveListener

    fun getMaterialClickListenerProxy(): OnMaterialClickListenerProxy? = clickListenerProxy

    fun getMaterialCloseListenerProxy(): OnMaterialCloseListenerProxy? = closeListenerProxy

    fun getFetchCallback(): IFetchCallBack? = fetchCallback

    /**
     * Nulls the constructor callbacks as well. Anything reading this config afterwards finds no
     * listener or callback to invoke. davinciId is a val and stays.
     */
    fun clear() {
        clickListenerProxy = null
        closeListenerProxy = null
        fetchCallback = null
        materialViewCompat = null
        wkBaseMaterialViewCompat = null
        customMaterialView = null
        parentView = null
        context = null
        incentiveListener = null
    }
}
