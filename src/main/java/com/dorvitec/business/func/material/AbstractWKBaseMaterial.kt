/*
 * Manages one popup material from the first check through loading, showing and destroying it. The
 * material bean supplies the davinciId used for every wwkk.fluyt() call. canLoadAd must return
 * FluytManager.CHECK_SHOW_STATUS_SUCCESS before a request or show goes ahead; otherwise the
 * matching SimpleCallback gets onFail. mPopupMaterial holds at most one fetched material, and
 * showMaterial uses it up and clears the field, keeping shown materials in a list until
 * destroyShownMaterial. The usage map and a per-attempt event id are passed to wwkk.dp() calls at
 * each step.
 */
package com.dorvitec.business.func.material

import android.os.SystemClock
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.ObjectHelper
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

abstract class AbstractWKBaseMaterial : IWKBaseMaterial {
    private var mPopupMaterial: IPopupMaterial? = null
    /**
     * Start time from elapsedRealtime, read back when the request started in requestMaterial
     * finishes or fails, to get its duration.
     */
    private var mMaterialRequestTime: Long = 0
    /**
     * Popup materials already shown, kept only so destroyShownMaterial can destroy them later;
     * embedded and strip materials are never added.
     */
    private val mutableShownMaterialList = ArrayList<IPopupMaterial>()
    private var mMaterialClickListener: OnMaterialClickListener? = null
    private var mMaterialCloseListener: OnMaterialCloseListener? = null

    var requestCallback: SimpleCallback? = null
    var showCallback: SimpleCallback? = null


    protected var mUsageMap: HashMap<String, Any>? = null
    /**
     * The getter never returns null: when mUsageMap is unset it hands out a new empty map on each
     * read, so anything written into that map is not kept.
     */
    open var dpMap: HashMap<String, Any>
        get() = mUsageMap ?: HashMap<String, Any>()
        set(value) {
            mUsageMap = value
        }

    open var material: AccountConfig.MaterialBean? = null

    override fun isCacheMaterial(): Boolean {
        // A held material counts as unusable when it is absent or expired; only then does the
        // fluyt cache for the bean's davinciId decide.
        val uncacheMaterial = mPopupMaterial == null || mPopupMaterial!!.isExpired
        if (uncacheMaterial && material != null) {
            return wwkk.fluyt().hasCache(material!!.davinciId)
        }
        // Reached when a usable material is held, or when material is null and nothing usable is
        // held, which yields false.
        return !uncacheMaterial
    }


    override fun checkAndRequestMaterial() {
        // Fails before any work if material was never set; the !! on the next line relies on this
        // check.
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        val materialId = material!!.davinciId
        wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
        // Any reason other than the success constant ends the request with onFail on
        // requestCallback, without contacting fluyt.
        val result = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == result) {
            requestMaterial(materialId)
        } else {
            callFailNoNull(requestCallback)
        }
    }


    override fun requestMaterial(materialId: Int) {
        // A usable held or cached material satisfies the request at once, so no request-time
        // record is written.
        if (isCacheMaterial()) {
            wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
            callSuccessNoNull(requestCallback)
            return
        }
        mMaterialRequestTime = SystemClock.elapsedRealtime()
        wwkk.fluyt()
            .requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                override fun onFinished() {
                    wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
                    // Example: a start at 1000 ms of elapsedRealtime and a finish at 1350 ms give
                    // a recorded duration of 350.
                    val requestDuration = SystemClock.elapsedRealtime() - mMaterialRequestTime
                    wwkk.dp().record(DPConst.MATERIAL_REQUEST_TIME, hashMapOf<String, Any>().also {
                        it[StringFog.decrypt("")] = requestDuration
                        it[StringFog.decrypt("")] = StringFog.decrypt("")
                    })
                    callSuccessNoNull(requestCallback)
                }

                override fun onFailed() {
                    wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
                    val requestDuration = SystemClock.elapsedRealtime() - mMaterialRequestTime
                    wwkk.dp().record(DPConst.MATERIAL_REQUEST_TIME, hashMapOf<String, Any>().also {
                        it[StringFog.decrypt("")] = requestDuration
                        it[StringFog.decrypt("")] = StringFog.decrypt("")
                    })
                    callFailNoNull(requestCallback)
                }
            })
    }

    override fun checkAndShowMaterial() {
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        val materialId = material!!.davinciId
        wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
        wwkk.dp().recordADFeaturePv(materialId, dpMap)
        // The event id is the MD5 of the token, a fixed string and the wall-clock millis; it ties
        // together the should-show, click, close and shown records of this attempt.
        val eventId = Utils.getStringMD5("${wwkk.getToken()}${StringFog.decrypt("")}${System.currentTimeMillis()}")
        val result = canLoadAd()

        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == result) {
            wwkk.dp().recordADShouldShow(materialId, dpMap, eventId)
            showMaterial(materialId, eventId)
        } else {
            // A rejected attempt records the reason string returned by canLoadAd.
            recordShownFailed(result)
            callFailNoNull(showCallback)
        }
    }

    private fun recordShownFailed(result: String) {
        val usageMap = dpMap
        // Writes into the map that dpMap returns; when mUsageMap is set, these keys stay in the
        // shared usage map and appear in later records too.
        usageMap[StringFog.decrypt("")] = material!!.davinciId
        usageMap[StringFog.decrypt("")] = result
        wwkk.dp().record(DPConst.MATERIAL_SHOW_RESULT, usageMap)
    }

    override fun checkAndShowMaterialAutoRequest() {
        ObjectHelper.requireNonNull(material, StringFog.decrypt(""))
        val materialId = material!!.davinciId
        wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
        wwkk.dp().recordADFeaturePv(materialId, dpMap)
        val eventId = Utils.getStringMD5("${wwkk.getToken()}${StringFog.decrypt("")}${System.currentTimeMillis()}")
        val result = canLoadAd()
        if (FluytManager.CHECK_SHOW_STATUS_SUCCESS == result) {
            wwkk.dp().recordADShouldShow(materialId, dpMap, eventId)
            // Unlike checkAndShowMaterial, a missing material is requested first and shown from
            // the load callback with the same event id; a failed load only reports onFail, without
            // a show-result record.
            if (isCacheMaterial()) {
                showMaterial(materialId, eventId)
            } else {
                wwkk.fluyt()
                    .requestMaterialBySourceName(materialId, object : LoadMaterialCallBack {
                        override fun onFinished() {
                            wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
                            showMaterial(materialId, eventId)
                        }

                        override fun onFailed() {
                            wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
                            callFailNoNull(showCallback)
                        }
                    })
            }
        } else {
            // Unlike checkAndShowMaterial, a rejection here is not passed to recordShownFailed.
            callFailNoNull(showCallback)
        }
    }

    override fun showMaterial(materialId: Int, eventId: String) {
        wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))

        // Without a usable cached material, drop an expired one and fetch a new one
        if (mPopupMaterial == null || mPopupMaterial!!.isExpired) {
            // An expired material is destroyed before fetchPopupMaterial replaces the field.
            if (mPopupMaterial != null && mPopupMaterial!!.isExpired) {
                mPopupMaterial!!.destroy()
                mPopupMaterial = null
            }
            wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
            mPopupMaterial = wwkk.fluyt().fetchPopupMaterial(materialId)
        }

        // This second check catches a fetch that returned nothing or returned an already expired
        // material; the two branches record different reason strings.
        if (mPopupMaterial == null || mPopupMaterial!!.isExpired) {
            wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
            if (mPopupMaterial == null) {
                recordShownFailed(StringFog.decrypt(""))
            } else {
                recordShownFailed(StringFog.decrypt(""))
            }
            if (mPopupMaterial != null) {
                mPopupMaterial!!.destroy()
            }
            mPopupMaterial = null
            callFailNoNull(showCallback)
            return
        }
        // Runs before the listeners are attached and before showAsPopup; the hook has an empty
        // body and is not open, so subclasses cannot change it.
        onStartShowMaterial(mPopupMaterial!!)
        // These listeners wrap the external ones, so each click or close is recorded with this
        // attempt's materialId and eventId before being forwarded.
        mPopupMaterial!!.setOnMaterialClickListener(object : OnMaterialClickListener {
            override fun onMaterialClick() {
                wwkk.dp().recordADClick(materialId, dpMap, eventId)
                mMaterialClickListener?.onMaterialClick()

            }
        })
        mPopupMaterial!!.setOnMaterialCloseListener(object : OnMaterialCloseListener {
            override fun onMaterialClose() {
                wwkk.dp().recordADClose(materialId, dpMap, eventId)
                mMaterialCloseListener?.onMaterialClose()
            }
        })
        mPopupMaterial!!.showAsPopup()

        // Order after showing: the shown record, then onSuccess on showCallback, then the
        // onShowMaterial hook.
        wwkk.dp().recordADShown(materialId, dpMap, eventId)
        callSuccessNoNull(showCallback)
        onShowMaterial(mPopupMaterial!!)
        // Embedded and strip materials are not kept for later destruction
        if (mPopupMaterial !is IEmbeddedMaterial && mPopupMaterial !is IStripMaterial) mutableShownMaterialList.add(
            mPopupMaterial!!
        )
        // Clearing the field means the next show fetches a fresh material instead of reusing this
        // one.
        mPopupMaterial = null
        wwkk.log(TAG(), StringFog.decrypt("") + materialId + StringFog.decrypt(""))
    }

    /**
     * Open hook for subclasses, called once per successful show after showCallback has been told
     * of success.
     */
    protected open fun onShowMaterial(material: IPopupMaterial) {

    }

    override fun canLoadAd(): String {
        return wwkk.fluyt().checkCanLoadWithReason()
    }


    protected fun onStartShowMaterial(material: IPopupMaterial) {

    }

    fun setClickListener(listener: OnMaterialClickListener?) {
        this.mMaterialClickListener = listener
    }

    fun setCloseListener(listener: OnMaterialCloseListener?) {
        this.mMaterialCloseListener = listener
    }

    /**
     * Returns the live backing list rather than a copy, so it reflects later adds and clears.
     */
    fun getShownMaterialList(): List<IPopupMaterial> {
        return mutableShownMaterialList
    }

    fun destroyShownMaterial() {
        // Copies the list and then clears it, so the list ends up empty even if a destroy throws;
        // each destroy is wrapped so one failure does not stop the rest.
        val copyList = mutableListOf<IPopupMaterial>().apply { addAll(mutableShownMaterialList) }
        mutableShownMaterialList.clear()
        copyList.forEach {
            try {
                it?.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun destroyCacheMaterial() {
        // If destroy throws, the field keeps its reference because the null assignment is skipped.
        if (mPopupMaterial != null) {
            try {
                mPopupMaterial!!.destroy()
                mPopupMaterial = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * The log tag is the runtime subclass's simple name.
     */
    fun TAG(): String = javaClass.simpleName

    interface SimpleCallback {
        fun onSuccess()
        fun onFail()
    }

    companion object {
        /**
         * Readable anywhere but settable only inside the companion; the init block assigns it
         * again after this initializer runs.
         */
        var MATERIAL_TYPE: String = StringFog.decrypt("")
            private set

        init {
            MATERIAL_TYPE = StringFog.decrypt("")
        }

        /**
         * Null callbacks are ignored, so callers need not check before reporting.
         */
        internal fun callFailNoNull(callback: SimpleCallback?) {
            if (callback != null) {
                callback.onFail()
            }
        }

        internal fun callSuccessNoNull(callback: SimpleCallback?) {
            if (callback != null) {
                callback.onSuccess()
            }
        }
    }

}
