/*
 * Immutable record of five nullable strings plus a nullable integer jump_type.
 */
package com.welvonix.app.entity.home

data class DataEntity(
    val title: String?,
    val summary: String?,
    val cover: String?,
    val video: String?,
    val jump_type: Int?,
    val jump_url: String?
)
