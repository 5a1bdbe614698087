/*
 * Builds a new request-signing TrustMeta from the account config's package and key on every call.
 */
package com.dorvitec.business.utils

import com.nip.p.TrustMeta
import com.dorvitec.business.wwkk

object TrustUtils {
    /** The identity the maker's services sign requests with: package and key from the account config. */
    fun getMetaFromAccount(): TrustMeta = TrustMeta(wwkk.account().getPkg(), wwkk.account().getKey())
}
