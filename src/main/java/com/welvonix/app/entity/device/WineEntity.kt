/*
 * Describes one wine, keeping storage temperature both as text and as an integer; every field is
 * nullable.
 */
package com.welvonix.app.entity.device

data class WineEntity(
    val wid: Long?,
    val name: String?,
    val type: String?,
    val origin: String?,
    val expiry: String?,
    val storage_temp: String?,
    val storage_temp_value: Int?,
    val image: String?
)
