/*
 * Holds an optional minimum and maximum, nested two maps deep in DeviceInfoEntity.temp_ranges.
 */
package com.welvonix.app.entity.device

data class DeviceTempRange(
    val min: Int?,
    val max: Int?
)
