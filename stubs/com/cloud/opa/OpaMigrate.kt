// Stand-in for the maker's push platform library (com.cloud.opa): keeps the push branch the host migrated to.
package com.cloud.opa

object OpaMigrate {
    @JvmStatic
    fun onMigratePushBranchSwitch(branchSwitch: Int) {
        Opa.getInstance().preference?.put("opa_branch_switch", branchSwitch)
    }
}
