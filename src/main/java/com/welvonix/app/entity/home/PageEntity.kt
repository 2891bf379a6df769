/*
 * Outermost record of these, nesting a nullable ComponentEntity list; every field nullable.
 */
package com.welvonix.app.entity.home

data class PageEntity(
    val title: String?,
    val bg_color: String?,
    val bg_image: String?,
    val padding: List<Int>?,
    val components: List<ComponentEntity>?
)
