/*
 * The AppsFlyer manager's contract: it holds the URL and conversion data and offers init,
 * activation, loyal-user records, a test call and destroy.
 */
package com.dorvitec.business.func.appsflyer

interface AppsflyerManager {
    var afUrl: String?
    var afConversionData: Map<String, Any>?
    fun init()
    fun activate()
    fun loyalUserRecord()
    fun loyalUserRecordReal()
    fun loyalUserRecordRealIn30Days()
    fun destroy()
    fun doTest()
}
