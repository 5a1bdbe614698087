/*
 * Names the policy event kinds and turns each into a content URI under PolicyProvider's authority
 * whose path is the lowercased name; for example, FastClick gives the path /fastclick.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

enum class PolicyEvent {
    Request, Fill, NoFill, Impression, Click, FastClick;

    val tableName: String = name.lowercase()

    val policyPath: String = "/$tableName"

    fun getUri(context: Context): Uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(PolicyProvider.authority)
        .path(policyPath)
        .build()
}
