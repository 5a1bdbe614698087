/*
 * The A/B test manager's contract: init, trigger diversions by type, read parameters with
 * defaults, and check experiment membership. destroy ends its use.
 */
package com.dorvitec.business.func.abtest

interface ABTestManager {
    fun getExperimentMark(): String
    fun init()
    fun triggerDiversion(type: String)
    fun triggerDiversion(types: ArrayList<String>)
    fun getParamStringValue(paramName: String, defaultValue: String): String
    fun getParamBoolValue(paramName: String, defaultValue: Boolean): Boolean
    fun belongsToExperiment(experimentName: String): Boolean
    fun setOnInitializeListener(onInitializeListener: OnInitializeListener)
    fun destroy()

    /**
     * Called when initialization finishes; set through setOnInitializeListener.
     */
    interface OnInitializeListener {
        fun onInitialized()
    }
}
