/*
 * Wraps the Fluyt SDK's IArmadaManager as one process-wide FluytManager, and serves fetch and show
 * requests keyed by davinciId. It reads material slot definitions from the account configuration,
 * and init() creates one loader source for each usable slot. Each fetch-by-net or show call first
 * tries the SDK cache synchronously. On a miss it stores a MaterialConfig for that davinciId in
 * mMaterialConfigMap and asks the SDK to load; the LoadMaterialCallBack later reads listeners, the
 * fetch callback and views (some held through WeakReference) back out of that map. The map holds
 * one config per davinciId, so a newer call for the same id replaces what an older pending load
 * will use, and finish() removes it. The checkCanLoad family decides from network, base
 * initialization state and token whether loading may start.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup

import com.android.fluyt.sdk.Fluyt
import com.beauty.shooting.girl.StringFog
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
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.policy.components.info.PrivacyPolicyHelper
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.base.AccountConfig.MaterialBean
import com.dorvitec.business.config.MaterialType
import com.dorvitec.business.func.fluyt.FluytManager.IFetchCallBack
import com.dorvitec.business.func.fluyt.FluytManager.OnEmbeddedMaterialFetchCallback
import com.dorvitec.business.func.fluyt.FluytManager.OnIncentiveMaterialFetchCallback
import com.dorvitec.business.func.fluyt.FluytManager.OnPopupMaterialFetchCallback
import com.dorvitec.business.func.fluyt.FluytManager.OnStripMaterialFetchCallback
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Only registerInstance creates it, because the constructor is private; every caller shares the
 * same slot table and config map.
 */
class FluytManagerImpl private constructor() : FluytManager {

    companion object {
        @Volatile
        private var instance: FluytManagerImpl? = null

        /**
         * Builds the instance at most once, under the companion lock. Every call hands that same
         * instance to wwkk.Ext.setFluytManager, so calling it again registers the existing object
         * again and does not create a new one.
         */
        fun registerInstance() {
            wwkk.Ext.setFluytManager(instance ?: synchronized(this) {
                instance ?: FluytManagerImpl().also { instance = it }
            })
        }
    }

    /**
     * Slot definitions keyed by davinciId. They are filled once in init and only read afterwards;
     * findMaterialById looks them up here. No entry has davinciId 0.
     */
    private val mAdsDic: HashMap<Int, MaterialBean>
    /**
     * Copy of mAdsDic's values, so its order follows HashMap iteration and not the order the beans
     * were read in; initMaterialSources walks it.
     */
    private val mAdPositionList: MutableList<MaterialBean>

    /**
     * Holds at most one MaterialConfig per davinciId. generateMaterialConfig overwrites the entry
     * and finish removes it. Pending load callbacks look their listeners up here when they
     * complete, rather than keeping the ones from their own call.
     */
    private val mMaterialConfigMap = ConcurrentHashMap<Int, MaterialConfig>()

    /**
     * Assigned from outside this class; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var userSwitches: WKBaseUserSwitches

    /**
     * Each slot group is read in its own try, so an exception while reading one group (for example
     * from getMaterial) does not lose the groups read after it. The others group is a list and is
     * added whole.
     */
    init {
        val beans = mutableListOf<MaterialBean>()
        try {
            wwkk.account().getMaterial()?.enterskip?.let {
                beans.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            wwkk.account().getMaterial()?.exit?.let {
                beans.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            wwkk.account().getMaterial()?.enter?.let {
                beans.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            wwkk.account().getMaterial()?.resume?.let {
                beans.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            //所有其他广告
            wwkk.account().getMaterial()?.others?.let {
                beans.addAll(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Both collections are assigned after all reading, so they exist even if every read above
        // failed; they are then simply empty.
        mAdsDic = hashMapOf()
        mAdPositionList = mutableListOf()
        try {
            beans.forEach {
                // davinciId 0 counts as unset, and such beans are dropped.
                if (it.davinciId != 0) {
                    // Duplicates collapse by id, and the later bean wins. Beans are read in the
                    // order enterskip, exit, enter, resume, others, so an others entry with id 7
                    // replaces an enter entry with id 7.
                    mAdsDic[it.davinciId] = it
                }
            }
            // Filled only after deduplication, so each davinciId gets at most one source in
            // initMaterialSources.
            mAdPositionList.addAll(mAdsDic.values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both accessors go back to the SDK's static properties on every call; this class caches
     * nothing.
     */
    override fun getArmada(): IArmada = Fluyt.armada

    override fun getArmadaManager(): IArmadaManager = Fluyt.armadaManager

    /**
     * The SDK is initialized first and then told whether personalized material is allowed, which
     * follows the privacy helper's advertisement-subscription setting. Sources are created last,
     * once that setup is done.
     */
    override fun init() {
        Fluyt.initialize(wwkk.app(), WKBaseFluytAssist())
        Fluyt.allowPersonalizedMaterial(
            PrivacyPolicyHelper.getInst(wwkk.app())
                .isSubscribeAdvertisementEnabled()
        )
        initMaterialSources()
    }

    override fun fluytShown(): Boolean {
        return Fluyt.fluytShown()
    }

    /**
     * Logs the number of slots, then tries to create a source for each one in list order.
     */
    private fun initMaterialSources() {
        wwkk.loge(StringFog.decrypt("") + mAdPositionList.size)
        mAdPositionList.forEach {
            initMaterialCreateSource(it)
        }
    }

    /**
     * Creates one SDK source for a bean whose type equals a MaterialType name; the comparison is
     * case-sensitive. Beans rejected by AccountConfig.isMaterialCanUse, and unknown types, only
     * produce a log line.
     */
    private fun initMaterialCreateSource(it: MaterialBean) {
        if (!AccountConfig.isMaterialCanUse(it)) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }
        when {
            it.type == MaterialType.embedded.name -> {
                val loadCount = it.loadCount
                try {
                    loadCount?.toInt()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
                // When bannerSize is present, one specific value selects StripSize.Banner and any
                // other value selects StripSize.Rectangle. When it is null, the elvis branch runs
                // instead. The run branch cannot follow a present bannerSize, because also returns
                // its non-null receiver.
                it.bannerSize?.also { bannerSize ->
                    val isBanner = bannerSize == StringFog.decrypt("")
                    (if (isBanner) {
                        StripSize.Banner
                    } else {
                        StripSize.Rectangle
                    }).also { realSize ->
                        getArmadaManager().createEmbeddedSource(
                            davinciId = it.davinciId,
                            capacity = 1,
                            stripSize = realSize
                        )
                    }
                } ?: run {
                    // Without a bannerSize the stripSize argument is omitted, so the SDK default
                    // applies. Both embedded branches ask for capacity 1.
                    getArmadaManager().createEmbeddedSource(
                        davinciId = it.davinciId,
                        capacity = 1
                    )
                }
            }
            // popup, strip and incentive sources take only the davinciId.
            it.type == MaterialType.popup.name -> {
                getArmadaManager().createPopupSource(
                    davinciId = it.davinciId
                )
            }
            it.type == MaterialType.strip.name -> {
                getArmadaManager().createStripSource(
                    davinciId = it.davinciId
                )
            }
            it.type == MaterialType.incentive.name -> {
                getArmadaManager().createIncentiveSource(
                    davinciId = it.davinciId
                )
            }
            else -> {
                wwkk.loge(StringFog.decrypt("") + it.type + StringFog.decrypt(""))
            }
        }
    }

    /**
     * A null id returns null without touching the map. Beans rejected by isMaterialCanUse are
     * still returned, because that check only gates source creation.
     */
    override fun findMaterialById(davinciId: Int?): MaterialBean? {
        return davinciId?.let { mAdsDic[it] }
    }

    /**
     * Returns the config left by the latest show or fetch-by-net call for this id. It is null
     * before any such call and after finish.
     */
    override fun findMaterialConfigById(materialId: Int): MaterialConfig? {
        return mMaterialConfigMap[materialId]
    }

    override fun destroy(material: IMaterial) {
        material.destroy()
    }

    /**
     * Starts a load without a completion callback.
     */
    override fun requestMaterialBySourceName(
        davinciId: Int
    ) {
        requestMaterialBySourceName(davinciId, null)
    }

    override fun requestMaterialBySourceName(
        davinciId: Int,
        loadMaterialCallBack: LoadMaterialCallBack?
    ) {
        // An exception from logging or from requestMaterial is printed and swallowed. It is not
        // turned into a call to loadMaterialCallBack.onFailed.
        try {
            wwkk.logs(StringFog.decrypt("") + davinciId)
            if (getArmadaManager() != null) {
                getArmadaManager().requestMaterial(davinciId, loadMaterialCallBack)
            } else {
                wwkk.loge(StringFog.decrypt(""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ends the SDK request but keeps this id's MaterialConfig, so a later onFinished can still
     * find its listeners and fetch callback; finish removes them as well.
     */
    override fun finishRequest(davinciId: Int) {
        wwkk.logw(StringFog.decrypt("") + davinciId)
        getArmadaManager().finishRequest(davinciId)
    }

    /**
     * Ends the SDK request, then removes and clears this id's MaterialConfig. A load still pending
     * afterwards finds null for its fetch callback and proxy listeners.
     */
    override fun finish(davinciId: Int) {
        wwkk.logw(StringFog.decrypt("") + davinciId)
        getArmadaManager().finishRequest(davinciId)
        mMaterialConfigMap[davinciId]?.also {
            mMaterialConfigMap.remove(davinciId)
            it.clear()
        }
    }

    /**
     * Returns a fresh mutable list on each call; when the SDK returns null, the result is an empty
     * list.
     */
    override fun fetchEmbeddedMaterials(
        davinciId: Int,
    ): MutableList<IEmbeddedMaterial> {
        return getArmadaManager().fetchEmbeddedMaterial(davinciId)?.toMutableList() ?: mutableListOf()
    }

    /**
     * Returns the first cached embedded material, or null when the SDK gives null or an empty
     * list. Every flow below reads null as a cache miss.
     */
    override fun fetchEmbeddedMaterial(
        davinciId: Int,
    ): IEmbeddedMaterial? {
        val list = getArmadaManager().fetchEmbeddedMaterial(davinciId)
        return if (list != null && list.isNotEmpty()) {
            list.first()
        } else {
            null
        }
    }

    /**
     * On a cache hit the caller's callback is called synchronously and no config is stored. On a
     * miss the callback goes into a new MaterialConfig that overwrites any earlier one for this
     * id, and it is read back when the load ends. So if another request for the same id replaced
     * it in between, only the newer callback is told.
     */
    override fun fetchEmbeddedMaterialByNet(
        davinciId: Int,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback
    ) {
        //embedded 广告
        fetchEmbeddedMaterial(davinciId)?.also {
            itfEmbeddedMaterialFetchCallback.onSuccess(it)
        } ?: run {
            generateMaterialConfig(
                davinciId,
                itfEmbeddedMaterialFetchCallback = itfEmbeddedMaterialFetchCallback
            )
            // The anonymous callback keeps only davinciId, not itfEmbeddedMaterialFetchCallback,
            // which is why the lookup below goes through the map.
            requestMaterialBySourceName(
                davinciId,
                object : LoadMaterialCallBack {
                    override fun onFinished() {
                        // onFinished does not guarantee material: the cache is fetched again, and
                        // onFailed is reported when it is still empty.
                        val fetchCallback = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(davinciId)
                        fetchEmbeddedMaterial(davinciId)?.also {
                            fetchCallback?.onSuccess(it)
                        } ?: run {
                            fetchCallback?.onFailed()
                        }
                    }

                    // A failed load is passed on only if a config for this id still holds a fetch
                    // callback.
                    override fun onFailed() {
                        getFetchCallBack<OnEmbeddedMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                })
        }
    }

    override fun fetchPopupMaterial(
        davinciId: Int,
    ): IPopupMaterial? {
        return getArmadaManager().fetchPopupMaterial(davinciId)
    }

    /**
     * Same cache-then-load flow as fetchEmbeddedMaterialByNet, using popup material and
     * OnPopupMaterialFetchCallback.
     */
    override fun fetchPopupMaterialByNet(
        davinciId: Int,
        itfPopupMaterialFetchCallback: FluytManager.OnPopupMaterialFetchCallback
    ) {
        fetchPopupMaterial(davinciId)?.also {
            itfPopupMaterialFetchCallback.onSuccess(it)
        } ?: run {
            generateMaterialConfig(
                davinciId,
                itfPopupMaterialFetchCallback = itfPopupMaterialFetchCallback
            )
            requestMaterialBySourceName(
                davinciId,
                object : LoadMaterialCallBack {
                    override fun onFinished() {
                        val fetchCallback = getFetchCallBack<OnPopupMaterialFetchCallback>(davinciId)
                        fetchPopupMaterial(davinciId)?.also {
                            fetchCallback?.onSuccess(it)
                        } ?: run {
                            fetchCallback?.onFailed()
                        }
                    }

                    override fun onFailed() {
                        getFetchCallBack<OnPopupMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                })
        }
    }

    override fun fetchStripMaterial(
        davinciId: Int
    ): IStripMaterial? {
        return getArmadaManager().fetchStripMaterial(davinciId)
    }

    /**
     * Same cache-then-load flow as fetchEmbeddedMaterialByNet, using strip material and
     * OnStripMaterialFetchCallback.
     */
    override fun fetchStripMaterialByNet(
        davinciId: Int,
        itfStripMaterialFetchCallback: FluytManager.OnStripMaterialFetchCallback
    ) {
        fetchStripMaterial(davinciId)?.also {
            itfStripMaterialFetchCallback.onSuccess(it)
        } ?: run {
            generateMaterialConfig(
                davinciId,
                itfStripMaterialFetchCallback = itfStripMaterialFetchCallback
            )
            requestMaterialBySourceName(
                davinciId,
                object : LoadMaterialCallBack {
                    override fun onFinished() {
                        val fetchCallback = getFetchCallBack<OnStripMaterialFetchCallback>(davinciId)
                        fetchStripMaterial(davinciId)?.also {
                            fetchCallback?.onSuccess(it)
                        } ?: run {
                            fetchCallback?.onFailed()
                        }
                    }

                    override fun onFailed() {
                        getFetchCallBack<OnStripMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                })
        }
    }

    override fun fetchIncentiveMaterial(
        davinciId: Int
    ): IIncentiveMaterial? {
        return getArmadaManager().fetchIncentiveMaterial(davinciId)
    }

    /**
     * Same cache-then-load flow as fetchEmbeddedMaterialByNet, using incentive material and
     * OnIncentiveMaterialFetchCallback.
     */
    override fun fetchIncentiveMaterialByNet(
        davinciId: Int,
        itfIncentiveMaterialFetchCallback: FluytManager.OnIncentiveMaterialFetchCallback
    ) {
        fetchIncentiveMaterial(davinciId)?.also {
            itfIncentiveMaterialFetchCallback.onSuccess(it)
        } ?: run {
            generateMaterialConfig(
                davinciId,
                itfIncentiveMaterialFetchCallback = itfIncentiveMaterialFetchCallback
            )
            requestMaterialBySourceName(
                davinciId,
                object : LoadMaterialCallBack {
                    override fun onFinished() {
                        val fetchCallback = getFetchCallBack<OnIncentiveMaterialFetchCallback>(davinciId)
                        fetchIncentiveMaterial(davinciId)?.also {
                            fetchCallback?.onSuccess(it)
                        } ?: run {
                            fetchCallback?.onFailed()
                        }
                    }

                    override fun onFailed() {
                        getFetchCallBack<OnIncentiveMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                })
        }
    }

    /**
     * Shows without a fetch callback; the overloads below fill in the other defaults.
     */
    override fun showMaterialByPopup(davinciId: Int) {
        showMaterialByPopup(davinciId, null)
    }

    override fun showMaterialByPopup(
        davinciId: Int,
        itfPopupMaterialFetchCallback: FluytManager.OnPopupMaterialFetchCallback?
    ) {
        // A close listener that does nothing. No click listener is passed, so the full overload
        // installs its default click recorder.
        val closeListener = object : OnMaterialCloseListener {
            override fun onMaterialClose() {
            }
        }
        showMaterialByPopup(davinciId, null, closeListener, itfPopupMaterialFetchCallback)
    }

    override fun showMaterialByPopup(
        davinciId: Int,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfMaterialCloseListener: OnMaterialCloseListener,
        itfPopupMaterialFetchCallback: FluytManager.OnPopupMaterialFetchCallback?
    ) {
        // useBlock defaults to true, so should-show and shown events are recorded.
        showMaterialByPopup(
            davinciId,
            itfMaterialClickListener,
            itfMaterialCloseListener,
            itfPopupMaterialFetchCallback,
            true
        )
    }

    //正常流程
    override fun showMaterialByPopup(
        davinciId: Int,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfMaterialCloseListener: OnMaterialCloseListener,
        itfPopupMaterialFetchCallback: FluytManager.OnPopupMaterialFetchCallback?,
        useBlock: Boolean
    ) {
        //generate id for this request
        val eventId: String = Utils.getStringMD5("${wwkk.getToken()}${StringFog.decrypt("")}${System.currentTimeMillis()}")
        //如果外面没有传递default click listener 就用我们默认的
        generateMaterialConfig(
            davinciId = davinciId,
            itfMaterialClickListener = itfMaterialClickListener ?: object : OnMaterialClickListener {
                // Used only when the caller gave no click listener. It records a click tagged with
                // this call's eventId, an MD5 of the token, a constant string and the current time
                // in milliseconds. A show event and its later clicks therefore share one id.
                override fun onMaterialClick() {
                    wwkk.dp().recordADClick(davinciId, eventId)
                }
            },
            itfMaterialCloseListener = itfMaterialCloseListener,
            itfPopupMaterialFetchCallback = itfPopupMaterialFetchCallback
        )
        // record 它将要展示
        if (useBlock) {
            // Recorded before any fetch, so it is logged even when the popup never appears. The
            // shown record comes only after showAsPopup.
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }
        //弹窗展示
        fetchPopupMaterial(davinciId)?.also { popup ->
            val clickListener = getMaterialClickListenerProxy(davinciId)
            // The listeners are read back from the config just stored, as proxies around the
            // caller's listener or the default recorder, instead of the arguments being used
            // directly.
            val closeListener = getMaterialCloseListenerProxy(davinciId)
            clickListener?.also { popup.setOnMaterialClickListener(it) }
            closeListener?.also { popup.setOnMaterialCloseListener(it) }
            // A null proxy leaves the popup's existing listener in place; showAsPopup runs either
            // way.
            popup.showAsPopup()
            // record 已经展示
            if (useBlock) {
                wwkk.dp().recordADShown(davinciId, eventId)
            }
            // On the cache-hit path the callback from the arguments is used; the load path below
            // uses the one held in the config.
            itfPopupMaterialFetchCallback?.onSuccess(popup)
        } ?: run {
            // Cache miss: the popup is loaded and shown from onFinished instead.
            wwkk.log(StringFog.decrypt("") + davinciId + StringFog.decrypt(""))
            //准备popup
            requestMaterialBySourceName(
                davinciId,
                object : LoadMaterialCallBack {
                    // Repeats the cache-hit steps after the load, with listeners and callback
                    // looked up again by davinciId. It therefore uses whatever config is current
                    // at that moment, which may come from a newer call for the same id.
                    override fun onFinished() {
                        //先拿到config中的回调接口
                        val fetchCallback = getFetchCallBack<OnPopupMaterialFetchCallback>(davinciId)
                        //再尝试获取广告
                        fetchPopupMaterial(davinciId)?.also { popup ->
                            //获取就绪，弹出广告
                            val clickListener = getMaterialClickListenerProxy(davinciId)
                            val closeListener = getMaterialCloseListenerProxy(davinciId)
                            clickListener?.also { popup.setOnMaterialClickListener(it) }
                            closeListener?.also { popup.setOnMaterialCloseListener(it) }
                            popup.showAsPopup()
                            if (useBlock) {
                                wwkk.dp().recordADShown(davinciId, eventId)
                            }
                            fetchCallback?.onSuccess(popup)
                        } ?: run {
                            // The load finished but the cache is still empty, which is reported as
                            // a failure.
                            fetchCallback?.onFailed()
                        }
                    }

                    // Load failure reaches only a fetch callback that is still stored under this
                    // id.
                    override fun onFailed() {
                        getFetchCallBack<OnPopupMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                }
            )
        }
    }

    //正常流程
    override fun showEmbeddedUseTemplate(
        davinciId: Int,
        materialViewCompat: ArmadaViewCompat,
        template: ITemplate
    ) {
        // Passes a null fetch callback; the chain below adds a null click listener and useBlock
        // true.
        showEmbeddedUseTemplate(davinciId, materialViewCompat, template, null)
    }

    override fun showEmbeddedUseTemplate(
        davinciId: Int,
        materialViewCompat: ArmadaViewCompat,
        template: ITemplate,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(davinciId, materialViewCompat, template, null, itfEmbeddedMaterialFetchCallback)
    }

    override fun showEmbeddedUseTemplate(
        davinciId: Int,
        materialViewCompat: ArmadaViewCompat,
        template: ITemplate,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseTemplate(
            davinciId,
            materialViewCompat,
            template,
            itfMaterialClickListener,
            itfEmbeddedMaterialFetchCallback,
            true
        )
    }

    /**
     * Embedded counterpart of the popup flow: the material is bound into an ArmadaViewCompat under
     * the template's name. The view is kept in the config only through a WeakReference, so the
     * load path can find it collected and report failure without ever holding the view strongly.
     */
    override fun showEmbeddedUseTemplate(
        davinciId: Int,
        materialViewCompat: ArmadaViewCompat,
        adTemplate: ITemplate,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback?,
        useBlock: Boolean
    ) {
        //generate id for this request
        val eventId: String = Utils.getStringMD5("${wwkk.getToken()}${StringFog.decrypt("")}${System.currentTimeMillis()}")
        // The returned config gets the weak view reference right away, before any fetch, so
        // onFinished can resolve it later.
        generateMaterialConfig(
            davinciId = davinciId,
            itfMaterialClickListener = itfMaterialClickListener ?: object : OnMaterialClickListener {
                override fun onMaterialClick() {
                    wwkk.dp().recordADClick(davinciId, eventId)
                }
            },
            itfEmbeddedMaterialFetchCallback = itfEmbeddedMaterialFetchCallback
        ).setMaterialViewCompat(WeakReference(materialViewCompat))
        if (useBlock) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }
        //直接获取，曝光并返回结果
        fetchEmbeddedMaterial(davinciId)?.also {
            // A null proxy leaves the material's current click listener untouched.
            getMaterialClickListenerProxy(davinciId)?.also { clickListener -> it.setOnMaterialClickListener(clickListener) }
            materialViewCompat.setMaterial(it, adTemplate.templateName(), getArmada())
            // Here onSuccess runs before the shown record, the reverse of the popup flow.
            itfEmbeddedMaterialFetchCallback?.onSuccess(it)
            if (useBlock) {
                wwkk.dp().recordADShown(davinciId, eventId)
            }
        } ?: run {
            //准备embedded
            requestMaterialBySourceName(
                davinciId = davinciId,
                loadMaterialCallBack = object : LoadMaterialCallBack {
                    override fun onFinished() {
                        val fetchCallback = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(davinciId)
                        // Resolves the WeakReference that this call stored, or the one stored by a
                        // newer call for the same id if that call replaced the config.
                        val compat = getMaterialViewCompat(davinciId)
                        if (compat == null) {
                            //compat已被回收
                            fetchCallback?.onFailed()
                            // Returning here skips the fetch, so material that did load stays in
                            // the SDK cache.
                            return
                        }
                        //再尝试获取广告
                        fetchEmbeddedMaterial(davinciId)?.also { embedded ->
                            //获取就绪，展示广告
                            getMaterialClickListenerProxy(davinciId)?.also { clickListener ->
                                embedded.setOnMaterialClickListener(
                                    clickListener
                                )
                            }
                            // Binds into the view resolved from the config, not the
                            // materialViewCompat argument.
                            compat.setMaterial(embedded, adTemplate.templateName(), getArmada())
                            fetchCallback?.onSuccess(embedded)
                            if (useBlock) {
                                wwkk.dp().recordADShown(davinciId, eventId)
                            }
                        } ?: run {
                            //啥也没有（可能缓存被清理，概率小），返回空
                            fetchCallback?.onFailed()
                        }
                    }

                    // Load failure is reported only through the fetch callback currently stored
                    // for this id.
                    override fun onFailed() {
                        getFetchCallBack<OnEmbeddedMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                }
            )
        }
    }

    /**
     * Shows an already fetched material. No MaterialConfig, eventId or should-show/shown record is
     * involved.
     */
    override fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial,
        materialViewCompat: ArmadaViewCompat,
        template: ITemplate
    ) {
        showEmbeddedUseTemplate(material, materialViewCompat, template, null)
    }

    override fun showEmbeddedUseTemplate(
        material: IEmbeddedMaterial,
        materialViewCompat: ArmadaViewCompat,
        template: ITemplate,
        itfMaterialClickListener: OnMaterialClickListener?
    ) {
        // A listener is set only when one is given; otherwise the material keeps the one it had.
        itfMaterialClickListener?.also {
            material.setOnMaterialClickListener(it)
        }
        materialViewCompat.setMaterial(material, template.templateName(), getArmada())
    }

    /**
     * Custom-view counterpart of the material-based template overload, with no click listener.
     */
    override fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView
    ) {
        showEmbeddedUseWKBase(material, materialViewCompat, materialView, null)
    }

    override fun showEmbeddedUseWKBase(
        material: IEmbeddedMaterial,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        itfMaterialClickListener: OnMaterialClickListener?
    ) {
        itfMaterialClickListener?.also {
            material.setOnMaterialClickListener(it)
        }
        // The view compat binds the caller's custom view to the given material; nothing is stored
        // for later.
        materialViewCompat.registerCustomMaterialView(materialView, material)
    }

    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView
    ) {
        // Adds a null fetch callback, then the chain adds a null click listener, 0F height and
        // useBlock true.
        showEmbeddedUseWKBase(davinciId, materialViewCompat, materialView, null)
    }

    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        showEmbeddedUseWKBase(davinciId, materialViewCompat, materialView, null, itfEmbeddedMaterialFetchCallback)
    }

    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        // Passes 0F as adHeightInDp.
        showEmbeddedUseWKBase(
            davinciId,
            materialViewCompat,
            materialView,
            0F,
            itfMaterialClickListener,
            itfEmbeddedMaterialFetchCallback
        )
    }

    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        adHeightInDp: Float,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback?
    ) {
        // useBlock defaults to true.
        showEmbeddedUseWKBase(
            davinciId,
            materialViewCompat,
            materialView,
            adHeightInDp,
            itfMaterialClickListener,
            itfEmbeddedMaterialFetchCallback,
            true
        )
    }

    /**
     * Same shape as the template flow, but the WKBaseMaterialViewCompat and the custom view are
     * stored in the config through setWKBaseMaterialViewCompat and setCustomMaterialView.
     * onFinished reads them back and reports failure if either is missing.
     */
    override fun showEmbeddedUseWKBase(
        davinciId: Int,
        materialViewCompat: WKBaseMaterialViewCompat,
        materialView: ICustomMaterialView,
        adHeightInDp: Float,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback?,
        useBlock: Boolean
    ) {
        //generate id for this request
        val eventId: String = Utils.getStringMD5("${wwkk.getToken()}${StringFog.decrypt("")}${System.currentTimeMillis()}")
        val config = generateMaterialConfig(
            davinciId = davinciId,
            itfMaterialClickListener = itfMaterialClickListener
                ?: object : OnMaterialClickListener {
                    override fun onMaterialClick() {
                        wwkk.dp().recordADClick(davinciId, eventId)
                    }
                },
            itfEmbeddedMaterialFetchCallback = itfEmbeddedMaterialFetchCallback
        ).also {
            // Both are set right after the config is created, so a load started below can find
            // them.
            it.setWKBaseMaterialViewCompat(materialViewCompat)
            it.setCustomMaterialView(materialView)
        }
        if (useBlock) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }
        //直接获取，曝光并返回结果
        fetchEmbeddedMaterial(davinciId)?.also {
            // Unlike the other show flows, the cache-hit work runs inside try. An exception from
            // binding, recording or the caller's onSuccess becomes onFailed, so if onSuccess
            // itself throws, the caller gets onSuccess and then onFailed.
            try {
                getMaterialClickListenerProxy(davinciId)?.also { clickListener -> it.setOnMaterialClickListener(clickListener) }
                materialViewCompat.registerCustomMaterialView(materialView, it)
                if (useBlock) {
                    wwkk.dp().recordADShown(davinciId, eventId)
                }
                itfEmbeddedMaterialFetchCallback?.onSuccess(it)
            } catch (e: Exception) {
                // The exception is printed and onFailed is reported.
                itfEmbeddedMaterialFetchCallback?.onFailed()
                e.printStackTrace()
                return
            }
        } ?: run {
            //准备embedded
            requestMaterialBySourceName(
                davinciId = davinciId,
                loadMaterialCallBack = object : LoadMaterialCallBack {
                    // The compat and custom view come from the current config for this id, not
                    // from the arguments of this call.
                    override fun onFinished() {
                        val fetchCallback = getFetchCallBack<OnEmbeddedMaterialFetchCallback>(davinciId)
                        val materialConfig = mMaterialConfigMap[davinciId]
                        val customView = materialConfig?.getCustomMaterialView()
                        // Both the stored compat and the custom view must be present. Otherwise
                        // failure is reported without fetching, and any loaded material stays
                        // cached.
                        if (materialConfig?.getWKBaseMaterialViewCompat() == null || customView == null) {
                            fetchCallback?.onFailed()
                            return
                        }
                        //再尝试获取广告
                        fetchEmbeddedMaterial(davinciId)?.also { embedded ->
                            val compat = materialConfig.getWKBaseMaterialViewCompat()
                            //获取就绪，展示广告
                            getMaterialClickListenerProxy(davinciId)?.also { clickListener -> embedded.setOnMaterialClickListener(clickListener) }
                            compat?.registerCustomMaterialView(customView, embedded)
                            if (useBlock) {
                                wwkk.dp().recordADShown(davinciId, eventId)
                            }
                            fetchCallback?.onSuccess(embedded)
                        } ?: run {
                            //啥也没有（可能缓存被清理，概率小），返回空
                            fetchCallback?.onFailed()
                        }
                    }

                    // Load failure goes to the fetch callback currently stored for this id, if
                    // any.
                    override fun onFailed() {
                        getFetchCallBack<OnEmbeddedMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                }
            )
        }
    }

    override fun showStrip(davinciId: Int, parentView: ViewGroup) {
        // The chain adds a null click listener and, further down, useBlock true.
        showStrip(davinciId, parentView, null)
    }

    override fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        itfStripMaterialFetchCallback: FluytManager.OnStripMaterialFetchCallback?
    ) {
        showStrip(davinciId, parentView, null, itfStripMaterialFetchCallback)
    }

    override fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfStripMaterialFetchCallback: FluytManager.OnStripMaterialFetchCallback?
    ) {
        // useBlock defaults to true.
        showStrip(davinciId, parentView, itfMaterialClickListener, itfStripMaterialFetchCallback, true)
    }

    /**
     * Strip flow: the parent ViewGroup is kept weakly in the config, and the strip is added into
     * it with addStrip. Unlike the popup and incentive flows, the shown record is written before
     * the strip is added.
     */
    override fun showStrip(
        davinciId: Int,
        parentView: ViewGroup,
        itfMaterialClickListener: OnMaterialClickListener?,
        itfStripMaterialFetchCallback: FluytManager.OnStripMaterialFetchCallback?,
        useBlock: Boolean
    ) {
        //generate id for this request
        val eventId: String = Utils.getStringMD5("${wwkk.getToken()}${StringFog.decrypt("")}${System.currentTimeMillis()}")
        // setParentView stores the WeakReference before the fetch, so onFinished can tell whether
        // the parent still exists.
        generateMaterialConfig(
            davinciId = davinciId,
            itfMaterialClickListener = itfMaterialClickListener ?: object : OnMaterialClickListener {
                override fun onMaterialClick() {
                    wwkk.dp().recordADClick(davinciId, eventId)
                }
            },
            itfStripMaterialFetchCallback = itfStripMaterialFetchCallback
        ).setParentView(WeakReference(parentView))
        if (useBlock) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }
        //直接获取，展示并返回结果
        fetchStripMaterial(davinciId)?.also {
            if (useBlock) {
                wwkk.dp().recordADShown(davinciId, eventId)
            }
            val clickListener = getMaterialClickListenerProxy(davinciId)
            clickListener?.also { listener -> it.setOnMaterialClickListener(listener) }
            // On the cache-hit path the parentView argument is used directly.
            it.addStrip(parentView)
            itfStripMaterialFetchCallback?.onSuccess(it)
        } ?: run {
            //准备广告容器
            requestMaterialBySourceName(
                davinciId = davinciId,
                loadMaterialCallBack = object : LoadMaterialCallBack {
                    override fun onFinished() {
                        val fetchCallback = getFetchCallBack<OnStripMaterialFetchCallback>(davinciId)
                        // Fetched before the parent check. When the parent is gone, the strip
                        // taken from the cache is not added anywhere.
                        val strip = fetchStripMaterial(davinciId)
                        val config = mMaterialConfigMap[davinciId]
                        // A missing config or a collected parent both count as failure.
                        if (config?.getParentView()?.get() == null) {
                            fetchCallback?.onFailed()
                            return
                        }
                        strip?.also {
                            if (useBlock) {
                                wwkk.dp().recordADShown(davinciId, eventId)
                            }
                            val clickListener = getMaterialClickListenerProxy(davinciId)
                            clickListener?.also { listener -> it.setOnMaterialClickListener(listener) }
                            // The weak parent is read again. If it was collected since the check
                            // above, addStrip is skipped, yet the shown record and onSuccess still
                            // happen.
                            config.getParentView()?.get()?.let { parent -> it.addStrip(parent) }
                            fetchCallback?.onSuccess(it)
                        } ?: run {
                            //啥也没有（可能缓存被清理，概率小），返回空
                            fetchCallback?.onFailed()
                        }
                    }

                    // Load failure goes to the fetch callback currently stored for this id, if
                    // any.
                    override fun onFailed() {
                        getFetchCallBack<OnStripMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                }
            )
        }
    }

    override fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        itfIncentiveMaterialFetchCallback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        // useBlock defaults to true.
        showIncentive(
            context,
            davinciId,
            incentiveListener,
            clickListener,
            closeListener,
            itfIncentiveMaterialFetchCallback,
            true
        )
    }

    //激励视频
    override fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        itfIncentiveMaterialFetchCallback: FluytManager.OnIncentiveMaterialFetchCallback?,
        useBlock: Boolean
    ) {
        //generate id for this request
        val eventId: String = Utils.getStringMD5("${wwkk.getToken()}${StringFog.decrypt("")}${System.currentTimeMillis()}")
        // Incentive flow: the config keeps the Context and a proxy around incentiveListener, and
        // the material is displayed with show(context).
        generateMaterialConfig(
            davinciId = davinciId,
            itfMaterialClickListener = clickListener ?: object : OnMaterialClickListener {
                override fun onMaterialClick() {
                    wwkk.dp().recordADClick(davinciId, eventId)
                }
            },
            itfMaterialCloseListener = closeListener,
            itfIncentiveMaterialFetchCallback = itfIncentiveMaterialFetchCallback
        ).also {
            // Stored so onFinished can show with the Context it reads back from the config; it
            // reports failure if that lookup returns null.
            it.setContext(context)
            // The proxy is built even when incentiveListener is null.
            it.setMaterialIncentiveListener(OnMaterialIncentiveListenerProxy(incentiveListener))
        }
        if (useBlock) {
            wwkk.dp().recordADShouldShow(davinciId, eventId)
        }
        //直接获取，展示并返回结果
        fetchIncentiveMaterial(davinciId)?.also {
            // On the cache-hit path the click listener is the proxy from the config, while the
            // close and incentive listeners are the caller's own objects, set only when non-null.
            // The load path below uses proxies for all three.
            getMaterialClickListenerProxy(davinciId)?.also { listener -> it.setOnMaterialClickListener(listener) }
            closeListener?.also { listener -> it.setOnMaterialCloseListener(listener) }
            incentiveListener?.also { listener -> it.setIncentiveMaterialListener(listener) }
            it.show(context)
            if (useBlock) {
                wwkk.dp().recordADShown(davinciId, eventId)
            }
            itfIncentiveMaterialFetchCallback?.onSuccess(it)
        } ?: run {
            //准备激励视频
            requestMaterialBySourceName(
                davinciId = davinciId,
                loadMaterialCallBack = object : LoadMaterialCallBack {
                    override fun onFinished() {
                        wwkk.loge(StringFog.decrypt(""))
                        //先拿到config中的回调接口
                        val fetchCallback = getFetchCallBack<OnIncentiveMaterialFetchCallback>(davinciId)
                        // A missing config, for example after finish, yields a null context and
                        // therefore a failure.
                        val materialConfig = mMaterialConfigMap[davinciId]
                        //再次校验上下文
                        val context = materialConfig?.getContext()
                        if (context == null) {
                            fetchCallback?.onFailed()
                            return
                        }
                        //再尝试获取视频
                        fetchIncentiveMaterial(davinciId)?.also { material ->
                            //获取就绪，展示视频
                            val proxyClick = getMaterialClickListenerProxy(davinciId)
                            val proxyClose = getMaterialCloseListenerProxy(davinciId)
                            // This proxy is the one created in setMaterialIncentiveListener above,
                            // or by a newer call for the same id.
                            val proxyIncentive = getMaterialIncentiveListenerProxy(davinciId)
                            proxyClick?.also { material.setOnMaterialClickListener(it) }
                            proxyClose?.also { material.setOnMaterialCloseListener(it) }
                            proxyIncentive?.also { material.setIncentiveMaterialListener(it) }
                            // Shows with the Context read from the config, not the context
                            // parameter of this call.
                            material.show(context)
                            if (useBlock) {
                                wwkk.dp().recordADShown(davinciId, eventId)
                            }
                            fetchCallback?.onSuccess(material)
                        } ?: run {
                            fetchCallback?.onFailed()
                        }
                    }

                    // Logs, then passes the failure to the fetch callback currently stored for
                    // this id, if any.
                    override fun onFailed() {
                        wwkk.loge(StringFog.decrypt(""))
                        getFetchCallBack<OnIncentiveMaterialFetchCallback>(davinciId)?.also { fetchCallback ->
                            fetchCallback.onFailed()
                        }
                    }
                }
            )
        }
    }

    override fun showIncentive(
        context: Context,
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        itfIncentiveMaterialFetchCallback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        // A close listener that does nothing and a null click listener, so the full overload
        // installs its default click recorder.
        val closeListener = object : OnMaterialCloseListener {
            override fun onMaterialClose() {
            }
        }
        showIncentive(
            context,
            davinciId,
            incentiveListener,
            null,
            closeListener,
            itfIncentiveMaterialFetchCallback
        )
    }

    /**
     * Shorter chain: each step fills in one more null, ending with useBlock true.
     */
    override fun showIncentive(context: Context, davinciId: Int, incentiveListener: IIncentiveMaterialListener?) {
        showIncentive(
            context,
            davinciId,
            incentiveListener,
            null
        )
    }

    override fun showIncentive(context: Context, davinciId: Int) {
        showIncentive(
            context,
            davinciId,
            null
        )
    }

    /**
     * Context-less overloads pass the application context, which is then what show receives.
     */
    override fun showIncentive(
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        itfIncentiveMaterialFetchCallback: FluytManager.OnIncentiveMaterialFetchCallback?,
        useBlock: Boolean
    ) {
        showIncentive(
            context = wwkk.app().applicationContext,
            davinciId = davinciId,
            incentiveListener = incentiveListener,
            clickListener = clickListener,
            closeListener = closeListener,
            itfIncentiveMaterialFetchCallback = itfIncentiveMaterialFetchCallback,
            useBlock = useBlock
        )
    }

    override fun showIncentive(
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        clickListener: OnMaterialClickListener?,
        closeListener: OnMaterialCloseListener?,
        itfIncentiveMaterialFetchCallback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(
            context = wwkk.app().applicationContext,
            davinciId = davinciId,
            incentiveListener = incentiveListener,
            clickListener = clickListener,
            closeListener = closeListener,
            itfIncentiveMaterialFetchCallback = itfIncentiveMaterialFetchCallback
        )
    }

    override fun showIncentive(
        davinciId: Int,
        incentiveListener: IIncentiveMaterialListener?,
        itfIncentiveMaterialFetchCallback: FluytManager.OnIncentiveMaterialFetchCallback?
    ) {
        showIncentive(
            context = wwkk.app().applicationContext,
            davinciId = davinciId,
            incentiveListener = incentiveListener,
            itfIncentiveMaterialFetchCallback = itfIncentiveMaterialFetchCallback
        )
    }

    override fun showIncentive(davinciId: Int, incentiveListener: IIncentiveMaterialListener?) {
        showIncentive(
            context = wwkk.app().applicationContext,
            davinciId = davinciId,
            incentiveListener = incentiveListener
        )
    }

    override fun showIncentive(davinciId: Int) {
        showIncentive(
            context = wwkk.app().applicationContext,
            davinciId = davinciId
        )
    }

    /**
     * Asynchronous check. If the network check throws, or the init status is null or NONE, it
     * calls initWKBaseWidgets and decides by token alone once init reports OK, ignoring the
     * network. Otherwise it answers at once: OnTokenFail when the network is down or the token
     * check fails, else OnSuccess. Example: status COMPLETE with no network gives OnTokenFail.
     */
    override fun checkCanLoad(callback: FluytManager.OnCheckCanLoadCallBack) {
        // Starts as connected. If the check throws, the method returns before this value is read.
        var isNetworkConnect = true
        try {
            isNetworkConnect = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        } catch (e: Exception) {
            wwkk.Ext.initWKBaseWidgets(object : wwkk.OnWKBaseInitOKCallBack {
                override fun onInitOK() {
                    if (TokenProvider.checkToken(wwkk.app())) callback.OnSuccess() else callback.OnTokenFail()
                }
            })
            e.printStackTrace()
            // Without this return, a second initWKBaseWidgets call could follow from the status
            // check below.
            return
        }
        // Any status other than null or NONE counts as initialized here, including states short of
        // COMPLETE.
        if (wwkk.initStatus() == null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            wwkk.Ext.initWKBaseWidgets(object : wwkk.OnWKBaseInitOKCallBack {
                override fun onInitOK() {
                    if (TokenProvider.checkToken(wwkk.app())) callback.OnSuccess() else callback.OnTokenFail()
                }
            })
        } else {
            if (!isNetworkConnect || !TokenProvider.checkToken(wwkk.app())) {
                callback.OnTokenFail()
            } else {
                callback.OnSuccess()
            }
        }
    }

    /**
     * Synchronous check, and stricter: it returns true only when the network is available, the
     * init status is exactly COMPLETE and the token check passes. Example: network up and token
     * valid, but status not yet COMPLETE, gives false; the callback variant would report OnSuccess
     * for any status other than NONE.
     */
    override fun checkCanLoad(): Boolean {
        var isNetworkConnect = Utils.isNetworkAvailable(wwkk.app().applicationContext)
        if (wwkk.initStatus() == null || wwkk.initStatus() != wwkk.WKBaseInitStatus.COMPLETE) {
            isNetworkConnect = false
        }
        return if (!TokenProvider.checkToken(wwkk.app())) false else isNetworkConnect
    }

    /**
     * Runs the checks in order, and each failure overwrites the previous result, so the last
     * failing check wins: NO_TOKEN over WKBASE_INITIALIZING over NETWORK_UNAVAILABLE. Example: no
     * network and no token returns NO_TOKEN. Only a null or NONE status counts as initializing.
     */
    override fun checkCanLoadWithReason(): String {
        var result = FluytManager.CHECK_SHOW_STATUS_SUCCESS
        if (!Utils.isNetworkAvailable(wwkk.app().applicationContext)) {
            result = FluytManager.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
        }
        if (wwkk.initStatus() == null || wwkk.initStatus() == wwkk.WKBaseInitStatus.NONE) {
            result = FluytManager.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
        }
        if (!TokenProvider.checkToken(wwkk.app())) {
            result = FluytManager.CHECK_SHOW_STATUS_NO_TOKEN
        }
        return result
    }

    /**
     * hasCache, setClickableView and the auto-cache and showability methods delegate to the SDK
     * manager without any local state.
     */
    override fun hasCache(davinciId: Int): Boolean {
        return getArmadaManager().hasCache(davinciId)
    }

    /**
     * Passes the loader type's name string; the overload below leaves the type out.
     */
    override fun setClickableView(davinciId: Int, type: IMaterialLoaderType, views: List<MaterialViewElement>, selfDefendable: Boolean) {
        getArmadaManager().setClickableView(davinciId, type.getTypeName(), views, selfDefendable)
    }

    override fun setClickableView(davinciId: Int, views: List<MaterialViewElement>, selfDefendable: Boolean) {
        getArmadaManager().setClickableView(davinciId, views, selfDefendable)
    }

    override fun updateIcon() {

    }


    /**
     * Builds a new config and overwrites the map entry on every call, including cache hits in the
     * show flows. Both listeners are wrapped in proxies even when null. Only one fetch callback is
     * kept, the first non-null one in the order embedded, popup, strip, incentive; each caller in
     * this class passes at most one.
     */
    private fun generateMaterialConfig(
        davinciId: Int,
        itfMaterialClickListener: OnMaterialClickListener? = null,
        itfMaterialCloseListener: OnMaterialCloseListener? = null,
        itfEmbeddedMaterialFetchCallback: FluytManager.OnEmbeddedMaterialFetchCallback? = null,
        itfPopupMaterialFetchCallback: FluytManager.OnPopupMaterialFetchCallback? = null,
        itfStripMaterialFetchCallback: FluytManager.OnStripMaterialFetchCallback? = null,
        itfIncentiveMaterialFetchCallback: FluytManager.OnIncentiveMaterialFetchCallback? = null
    ): MaterialConfig {
        return MaterialConfig(
            davinciId,
            OnMaterialClickListenerProxy(
                itfMaterialClickListener
            ),
            OnMaterialCloseListenerProxy(
                itfMaterialCloseListener
            ),
            itfEmbeddedMaterialFetchCallback
                ?: itfPopupMaterialFetchCallback
                ?: itfStripMaterialFetchCallback
                ?: itfIncentiveMaterialFetchCallback
        ).also {
            // Registered before any request is sent, so a load callback for this id finds it.
            mMaterialConfigMap[davinciId] = it
        }
    }

    /**
     * Null when there is no config, no stored reference, or the view has been collected.
     */
    private fun getMaterialViewCompat(davinciId: Int): ArmadaViewCompat? {
        return mMaterialConfigMap[davinciId]?.getMaterialViewCompat()?.get()
    }

    private fun getMaterialClickListenerProxy(davinciId: Int): OnMaterialClickListenerProxy? {
        return mMaterialConfigMap[davinciId]?.getMaterialClickListenerProxy()
    }

    private fun getMaterialCloseListenerProxy(davinciId: Int): OnMaterialCloseListenerProxy? {
        return mMaterialConfigMap[davinciId]?.getMaterialCloseListenerProxy()
    }

    private fun getMaterialIncentiveListenerProxy(davinciId: Int): IIncentiveMaterialListener? {
        return mMaterialConfigMap[davinciId]?.getMaterialIncentiveListener()
    }

    /**
     * T is erased, so as? T checks only against IFetchCallBack. The result is assumed to be the
     * fetch kind that the config's own flow stored; callers here ask for the kind their flow
     * registers.
     */
    private fun <T : IFetchCallBack> getFetchCallBack(davinciId: Int): T? {
        return mMaterialConfigMap[davinciId]?.getFetchCallback() as? T
    }

    override fun startAutoCache(davinciId: Int) {
        getArmadaManager().startAutoCache(davinciId)
    }

    override fun stopAutoCache(davinciId: Int) {
        getArmadaManager().stopAutoCache(davinciId)
    }

    override fun isShowable(davinciId: Int): Boolean {
        return getArmadaManager().isShowable(davinciId)
    }

    /**
     * affUsage is copied into a new HashMap before it is handed on, so later changes the caller
     * makes to a mutable map are not passed along.
     */
    override fun appendBlockUsage(affUsage: Map<String, Any>) {
        getArmadaManager().appendBlockData(HashMap(affUsage))
    }
}
