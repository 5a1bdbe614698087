package com.dorvitec.business.base

import android.app.Application
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.wwkk

/** The start: hands the app to wwkk, which registers every manager, inits them and starts activation. */
open class WKBaseApplication : Application(), wwkk.OnWKBaseInitOKCallBack {

    override fun onCreate() {
        super.onCreate()
        Fluyt.withApplicationOnCreate(this)
        wwkk.Ext.init(this)
        wwkk.Ext.initWKBaseWidgets(this)
    }

    override fun onInitOK() {
    }
}
