/*
 * Holds one nullable icon entry: ids, a name, three untyped values and optional image file
 * references.
 */
package com.welvonix.app.entity.device

data class DeviceIconItem(
    val fid: Int?,
    val act: Int?,
    val name: String?,
    val value1: Any?,
    val value2: Any?,
    val value3: Any?,
    val default_image: String? = null,
    val active_image: String? = null,
    val pag_file: String? = null
)
