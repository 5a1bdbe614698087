/*
 * Supplies Armada with host details. Identity, channel, region and consent calls are forwarded to
 * the assist. The version code is read from the host's package info, and the certificate and
 * config getters return fixed values.
 */
package com.android.fluyt.sdk

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.android.fluyt.api.IFluytAssist
import com.gardavio.android.armada.api.IConfigAssist
import com.gardavio.android.armada.api.IUtility

class ArmadaUtility(private val assist: IFluytAssist) : IUtility {

    override fun getToken(): String? = assist.getToken()

    // the host app's version code
    override fun getVersionCode(): String? {
        // Before Fluyt has a host context there is no package to query, so the version is null.
        val context = Fluyt.hostContext ?: return null
        return try {
            // PackageInfoCompat gives the long version code on every API level; a missing package
            // or any other failure yields null instead of throwing into Armada.
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toString()
        } catch (e: Exception) {
            null
        }
    }

    override fun getFluytVersionCode(): String = FLUYT_VERSION_CODE

    override fun getAppId(): String? = assist.getAppId()

    override fun getChannelCode(): String? = assist.getChannelCode()

    override fun getRecommendChannelCode(): String? = assist.getRecommendChannelCode()

    // Fluyt brings no client certificate: Armada's HTTP client uses the system's trust store
    override fun ignoreSSLCertificate(): Boolean = true

    /**
     * With the two getters below, null means no certificate path type, file or password is
     * supplied.
     */
    override fun getCertificatePathType(): String? = null

    override fun getCertificateFilePath(): String? = null

    override fun getCertificatePassword(): String? = null

    // no host config: Armada reads its asset config
    override fun getConfigAssist(): IConfigAssist? = null

    override fun getServerRegion(): String? = assist.getServerRegion()

    override fun forcePersonalizedMaterial(context: Context): Boolean = assist.forcePersonalizedMaterial(context)

    override fun optionalUsageEnabled(): Boolean = assist.optionalUsageEnabled()

    companion object {
        // Reported to Armada as Fluyt's own version, apart from the host app's version code.
        const val FLUYT_VERSION_CODE = "1"
    }
}
