/*
 * Single access point to the enter, exit and resume popup materials, which init sets up, plus a
 * test for whether an activity belongs to the ad library.
 */
package com.dorvitec.business.func.material

import android.app.Activity
import com.dorvitec.business.func.material.enter.EnterMaterial
import com.dorvitec.business.func.material.exit.ExitMaterial
import com.dorvitec.business.func.material.resume.ResumeMaterial

interface MaterialManager {
    /** Sets the materials up from the account config (run by wwkk.Ext.initWKBaseWidgets). */
    fun init()
    fun enter(): EnterMaterial
    fun exit(): ExitMaterial
    fun resume(): ResumeMaterial
    fun isFluytActivity(activity: Activity): Boolean
}
