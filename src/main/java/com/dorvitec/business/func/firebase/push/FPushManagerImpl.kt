/*
 * A plain holder whose assist stays null until the host assigns one.
 */
package com.dorvitec.business.func.firebase.push

class FPushManagerImpl : FPushManager {
    override var firebasePushAssist: FPushManager.FirebasePushAssist? = null
}
