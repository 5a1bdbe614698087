/*
 * Contract of the material layer built on the armada API. Materials are addressed by an integer
 * davinciId and come in four kinds: embedded, popup, strip and incentive. Each kind has a cached
 * fetch that returns a nullable material and a network fetch whose result arrives through a typed
 * callback. The show overloads pair a fetch with presentation: into an ArmadaViewCompat with an
 * ITemplate, into a WKBaseMaterialViewCompat with an app view, into a parent ViewGroup, or as a
 * popup or incentive. Each can take optional click, close and fetch listeners.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.dorvitec.business.base.AccountConfig.MaterialBean

interface FluytManager {

    companion object {
        const val CHECK_SHOW_STATUS_SUCCESS = "success"
        const val CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE = "network_unavailable"
        const val CHECK_SHOW_STATUS_WKBASE_INITIALIZING = "wkbase_initializing"
        const val CHECK_SHOW_STATUS_NO_TOKEN = "no_token"
    }

    /**
     * Three outcomes of the asynchronous load check. A token failure is reported apart from other
     * errors, so a caller can handle a missing token alone. The upper-case method names must be
     * implemented exactly as written.
     */
    interface OnCheckCanLoadCallBack {
        fun OnSuccess()
        fun OnTokenFail()
        fun OnError()
    }

    /**
     * Shared failure path of the four fetch callbacks below. Each adds an onSuccess typed to its
     * own material kind, so one failure handler can serve every kind.
     */
    interface IFetchCallBack {
        fun onFailed()
    }

    interface OnEmbeddedMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IEmbeddedMaterial)
    }

    interface OnPopupMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IPopupMaterial)
    }

    interface OnStripMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IStripMaterial)
    }

    interface OnIncentiveMaterialFetchCallback : IFetchCallBack {
        fun onSuccess(material: IIncentiveMaterial)
    }

    /**
     * A var, so the host may replace the switches object at any time.
     */
    var userSwitches: WKBaseUserSwitches

    fun getArmada(): IArmada
    fun getArmadaManager(): IArmadaManager
    fun init()
    fun fluytShown(): Boolean
    /**
     * Accepts a nullable id, so a possibly absent id can be passed straight through. The result is
     * the account config's MaterialBean, also nullable.
     */
    fun findMaterialById(davinciId: Int?): MaterialBean?
    fun findMaterialConfigById(materialId: Int): MaterialConfig?
    fun destroy(material: IMaterial)
    fun requestMaterialBySourceName(davinciId: Int)
    fun requestMaterialBySourceName(davinciId: Int, loadMaterialCallBack: LoadMaterialCallBack?)
    fun finishRequest(davinciId: Int)
    fun finish(davinciId: Int)

    /**
     * The only plural fetch, returning a MutableList. fetchEmbeddedMaterial returns one nullable
     * material instead.
     */
    fun fetchEmbeddedMaterials(davinciId: Int): MutableList<IEmbeddedMaterial>
    fun fetchEmbeddedMaterial(davinciId: Int): IEmbeddedMaterial?
    fun fetchEmbeddedMaterialByNet(davinciId: Int, itfEmbeddedMaterialFetchCallback: OnEmbeddedMaterialFetchCallback)
    fun fetchPopupMaterial(davinciId: Int): IPopupMaterial?
    fun fetchPopupMaterialByNet(davinciId: Int, itfPopupMaterialFetchCallback: OnPopupMaterialFetchCallback)
    fun fetchStripMaterial(davinciId: Int): IStripMaterial?
    fun fetchStripMaterialByNet(davinciId: Int, itfStripMaterialFetchCallback: OnStripMaterialFetchCallback)
    fun fetchIncentiveMaterial(davinciId: Int): IIncentiveMaterial?
    fun fetchIncentiveMaterialByNet(davinciId: Int, itfIncentiveMaterialFetchCallback: OnIncentiveMaterialFetchCallback)

    /**
     * Popup overloads grow from an id alone to an id plus click listener, close listener, fetch
     * callback and useBlock. In the longer forms only the close listener is non-nullable.
     */
    fun showMaterialByPopup(davinciId: Int)
    fun showMaterialByPopup(davinciId: Int, itfPopupMaterialFetchCallback: OnPopupMaterialFetchCallback?)
    fun showMaterialByPopup(
        davinciId: Int,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfMaterialCloseListener: OnMaterialCloseListener,
        itfPopupMaterialFetchCallback: OnPopupMaterialFetchCallback?
    )
    fun showMaterialByPopup(
        davinciId: Int,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfMaterialCloseListener: OnMaterialCloseListener,
        itfPopupMaterialFetchCallback: OnPopupMaterialFetchCallback?,
        useBlock: Boolean
    )

    /**
     * Template forms render into an ArmadaViewCompat, where the ITemplate's name is the view's
     * recycle key. The overloads that take an IEmbeddedMaterial have no fetch callback, because
     * the material is already in hand.
     */
    fun showEmbeddedUseTemplate(davinciId: Int, materialViewCompat: ArmadaViewCompat, template: ITemplate)
    fun showEmbeddedUseTemplate(
        davinciId: Int,
        materialViewCompat: ArmadaViewCompat,
        template: ITemplate,
        itfEmbeddedMaterialFetchCallback: OnEmbeddedMaterialFetchCallback?
    )
    fun showEmbeddedUseTemplate(
        davinciId: Int,
        materialViewCompat: ArmadaViewCompat,
        template: ITemplate,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: OnEmbeddedMaterialFetchCallback?
    )
    fun showEmbeddedUseTemplate(
        davinciId: Int,
        materialViewCompat: ArmadaViewCompat,
        adTemplate: ITemplate,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: OnEmbeddedMaterialFetchCallback?,
        useBlock: Boolean
    )
    fun showEmbeddedUseTemplate(material: IEmbeddedMaterial, materialViewCompat: ArmadaViewCompat, template: ITemplate)
    fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial,
        materialViewCompat: ArmadaViewCompat,
        template: ITemplate,
        itfMaterialClickListener: OnMaterialClickListener?
    )

    /**
     * WKBase forms render through the caller's ICustomMaterialView.
     * WKBaseMaterialViewCompat.registerCustomMaterialView lets the armada SDK wrap that view, or
     * falls back to its root view, and makes it the container's only child.
     */
    fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView
    )
    fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        itfMaterialClickListener: OnMaterialClickListener?
    )
    fun showEmbeddedUseWKBase(davinciId: Int, materialViewCompat: WKBaseMaterialViewCompat, materialView: ICustomMaterialView)
    fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        itfEmbeddedMaterialFetchCallback: OnEmbeddedMaterialFetchCallback?
    )
    fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: OnEmbeddedMaterialFetchCallback?
    )
    /**
     * Only these two forms take a height, given as a Float.
     */
    fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        adHeightInDp: Float,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: OnEmbeddedMaterialFetchCallback?
    )
    fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        adHeightInDp: Float,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: OnEmbeddedMaterialFetchCallback?,
        useBlock: Boolean
    )

    /**
     * Strip forms take the parent ViewGroup directly, and MaterialConfig keeps such a parent only
     * through a WeakReference.
     */
    fun showStrip(davinciId: Int, parentView: ViewGroup)
    fun showStrip(davinciId: Int, parentView: ViewGroup, itfStripMaterialFetchCallback: OnStripMaterialFetchCallback?)
    fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfStripMaterialFetchCallback: OnStripMaterialFetchCallback?
    )
    fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfStripMaterialFetchCallback: OnStripMaterialFetchCallback?,
        useBlock: Boolean
    )

    /**
     * Incentive forms come with and without a Context. Here the click and close listeners are both
     * nullable, unlike the popup's close listener. OnMaterialIncentiveListenerProxy forwards
     * onRewarded and onDismiss to a listener that may be null.
     */
    fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        itfIncentiveMaterialFetchCallback: OnIncentiveMaterialFetchCallback?
    )
    fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        itfIncentiveMaterialFetchCallback: OnIncentiveMaterialFetchCallback?,
        useBlock: Boolean
    )
    fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        itfIncentiveMaterialFetchCallback: OnIncentiveMaterialFetchCallback?
    )
    fun showIncentive(context: Context, davinciId: Int, incentiveListener: IIncentiveMaterialListener?)
    fun showIncentive(context: Context, davinciId: Int)
    fun showIncentive(
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        itfIncentiveMaterialFetchCallback: OnIncentiveMaterialFetchCallback?,
        useBlock: Boolean
    )
    fun showIncentive(
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        itfIncentiveMaterialFetchCallback: OnIncentiveMaterialFetchCallback?
    )
    fun showIncentive(
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        itfIncentiveMaterialFetchCallback: OnIncentiveMaterialFetchCallback?
    )
    fun showIncentive(davinciId: Int, incentiveListener: IIncentiveMaterialListener?)
    fun showIncentive(davinciId: Int)

    /**
     * The same check comes in three forms: as a callback, as a Boolean and as a reason string.
     */
    fun checkCanLoad(callback: OnCheckCanLoadCallBack)
    fun checkCanLoad(): Boolean
    /**
     * Returns a plain String, not a type, so callers compare it by exact text, for example with
     * the CHECK_SHOW_STATUS_ constants.
     */
    fun checkCanLoadWithReason(): String
    fun hasCache(davinciId: Int): Boolean
    /**
     * The first form names an IMaterialLoaderType. The second leaves it out, and both pass
     * selfDefendable as given.
     */
    fun setClickableView(davinciId: Int, type: IMaterialLoaderType, views: List<MaterialViewElement>, selfDefendable: Boolean)
    fun setClickableView(davinciId: Int, views: List<MaterialViewElement>, selfDefendable: Boolean)
    fun updateIcon()
    fun startAutoCache(davinciId: Int)
    fun stopAutoCache(davinciId: Int)
    fun isShowable(davinciId: Int): Boolean
    /**
     * Takes Map<String, Any>, so values can't be null. WKBaseFluytAssist strips nulls the same way
     * before it records.
     */
    fun appendBlockUsage(affUsage: Map<String, Any>)
}
