/*
 * Holds a named entry's send, receive and execute status codes, each with a time string.
 */
package com.welvonix.app.entity.device

data class DeviceLogEntity(
    val name: String?,
    val send_stat: Int?,
    val receive_stat: Int?,
    val execute_stat: Int?,
    val send_time: String?,
    val receive_time: String?,
    val execute_time: String?
)
