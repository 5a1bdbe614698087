/*
 * Opens an app's store page from a view intent.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object OtherUtils {

    /** Opens the store page: [urlOrPkg] is a store/web URL or a package name. Throws when nothing can open it. */
    fun startToStoreByUrl(context: Context, urlOrPkg: String) {
        val uri = if (urlOrPkg.contains("://")) Uri.parse(urlOrPkg) else Uri.parse("market://details?id=$urlOrPkg")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
