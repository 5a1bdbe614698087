/*
 * Receives trigger page views for an ad space; RDataCollector records them and EmptyRDataCollector
 * drops them.
 */
package com.android.fluyt.api

interface IRDataCollector {

    fun recordTriggerPV(id: Int, map: Map<String, Any>, position: Int)
}
