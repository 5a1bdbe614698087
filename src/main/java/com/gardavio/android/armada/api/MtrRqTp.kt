package com.gardavio.android.armada.api

enum class MtrRqTp {
    RT, AT, RF, PRL;

    fun getTypeName(): String = name
}
