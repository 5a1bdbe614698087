/*
 * Fluyt receives the application before wwkk is initialised. The managers register only after
 * wwkk.Ext.init, then initWKBaseWidgets runs, and push interception is set up last.
 */
package com.dorvitec.business.base

import android.app.Application
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.func.abtest.ABTestManagerImpl
import com.dorvitec.business.func.applink.AppLinkManagerImpl
import com.dorvitec.business.func.apptracer.AppTracerImpl
import com.dorvitec.business.func.appsflyer.AppsflyerManagerImpl
import com.dorvitec.business.func.fluyt.FluytManagerImpl
import com.dorvitec.business.func.gdpr.GDPRManagerImpl
import com.dorvitec.business.func.global.GlobalManagerImpl
import com.dorvitec.business.func.material.MaterialManagerImpl
import com.dorvitec.business.func.opa.OpaManagerImpl
import com.dorvitec.business.func.record.dp.DPManagerImpl
import com.dorvitec.business.wwkk
import com.utility.push.PushMgr

/** The start: hands the app to wwkk, registers every manager, then wwkk inits them and starts activation. */
open class WKBaseApplication : Application(), wwkk.OnWKBaseInitOKCallBack {

    override fun onCreate() {
        super.onCreate()
        // Runs before wwkk and every manager, so whatever Fluyt sets up here is in place when they
        // register.
        Fluyt.withApplicationOnCreate(this)
        wwkk.Ext.init(this)
        DPManagerImpl.registerInstance()
        GDPRManagerImpl.registerInstance()
        AppTracerImpl.registerInstance()
        AppsflyerManagerImpl.registerInstance()
        ABTestManagerImpl.registerInstance()
        OpaManagerImpl.registerInstance()
        AppLinkManagerImpl.registerInstance()
        GlobalManagerImpl.registerInstance()
        MaterialManagerImpl.registerInstance()
        FluytManagerImpl.registerInstance()
        wwkk.Ext.initWKBaseWidgets(this)
        PushMgr.getIns().interceptAtPush()
    }

    /**
     * Does nothing by default; subclasses override it to act once wwkk reports that init is done.
     */
    override fun onInitOK() {
    }
}
