package com.gardavio.android.armada.api

interface IFunctionConfig {
    var functionConfig: String?
    var version: String?
    var referrer: String?
    var configErrorCode: Int
}
