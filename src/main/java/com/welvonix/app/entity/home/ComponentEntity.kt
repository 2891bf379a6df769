/*
 * Immutable record with all fields nullable; margin and padding are integer lists, and data_list
 * nests DataEntity items.
 */
package com.welvonix.app.entity.home

data class ComponentEntity(
    val type_id: Int?,
    val height: Int?,
    val bg_color: String?,
    val bg_image: String?,
    val out_margin: List<Int>?,
    val out_padding: List<Int>?,
    val out_radius: Int?,
    val item_span: Int?,
    val data_list: List<DataEntity>?
)
