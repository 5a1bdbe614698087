/*
 * The four material kinds, matching the manager's embedded, popup, strip and incentive sources.
 */
package com.dorvitec.business.config

/** The kind of a configured material (AccountConfig.MaterialBean.type). */
enum class MaterialType {
    embedded,
    popup,
    strip,
    incentive
}
