/*
 * An implementation runs its own activation and hands the resulting token back through onResult.
 */
package com.dorvitec.business.func.record.activate

// 宿主可接管激活
interface IActivatorDelegate {
    fun activate(result: IActivateResult)

    interface IActivateResult {
        fun onResult(token: String)
    }
}
