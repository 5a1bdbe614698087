// Stand-in for the maker's active-report library (com.cloud.sdk.active): what an active report tells the server.
package com.cloud.sdk.active

interface IActiveInfo {
    val token: String?
    val identifier: String
    val channel: String
    val versionCode: Int
    val pkg: String
    val serverAddress: String

    /** The page of a page-level report, null for the app-level one. */
    val page: String?
}
