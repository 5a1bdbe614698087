package com.gardavio.android.armada.api

interface IArmadaDataCollector {
    fun recordData(event: String, data: Map<String, Any?>)
    fun recordData(event: String, value: Int)
    fun recordInternalData(event: String, data: Map<String, Any?>)
    fun recordGdprData(event: String, data: Map<String, Any?>)
}
