/*
 * Opens a URI as an ACTION_VIEW intent limited to this app's own package. It records a data point
 * before the attempt and another on success or failure.
 */
package com.dorvitec.business.func.firebase.dynamiclink

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

// 在本应用内打开深链
class DeepLinkHandler {

    fun handleDeepLink(context: Context, uri: Uri): Boolean {
        wwkk.dp().record(DPConst.DL_OPEN_HANDLER, uri.toString())
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // With the package set, the link can't resolve to another app. If no activity here
        // matches, ActivityNotFoundException yields false, and other exceptions propagate.
        intent.setPackage(context.packageName)
        // NEW_TASK is required when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            wwkk.dp().record(DPConst.DL_OPEN_SUCCESS, uri.toString())
            true
        } catch (e: ActivityNotFoundException) {
            wwkk.dp().record(DPConst.DL_OPEN_FAILED, uri.toString())
            false
        }
    }
}
