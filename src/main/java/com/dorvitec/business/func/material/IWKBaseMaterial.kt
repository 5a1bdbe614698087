/*
 * Steps of one popup material: request or show by an explicit id and event, or through the
 * check-first variants. canLoadAd returns a String status rather than a Boolean.
 */
package com.dorvitec.business.func.material

/** A popup material the app requests and shows at one moment of its life (enter, exit, resume). */
interface IWKBaseMaterial {
    fun isCacheMaterial(): Boolean
    fun checkAndRequestMaterial()
    fun requestMaterial(materialId: Int)
    fun checkAndShowMaterial()
    fun checkAndShowMaterialAutoRequest()
    fun showMaterial(materialId: Int, eventId: String)
    fun canLoadAd(): String
}
