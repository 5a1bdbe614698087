// Stands in for the maker's privacy-policy library (com.policy.components): the address of a policy page.
package com.policy.components.info

interface IRegionURL {
    fun getURL(): String
}
