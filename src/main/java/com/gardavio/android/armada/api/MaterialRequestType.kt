package com.gardavio.android.armada.api

enum class MaterialRequestType {
    RT, AT, RF, PRL;

    fun getTypeName(): String = name
}
