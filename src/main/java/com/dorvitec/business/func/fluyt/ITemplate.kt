package com.dorvitec.business.func.fluyt

/** The material view template an embedded material is shown with (its recycle key in ArmadaViewCompat). */
interface ITemplate {
    fun templateName(): String
}
