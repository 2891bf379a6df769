/*
 * Pairs a network status code with funs, nested maps keyed by strings at both levels.
 */
package com.welvonix.app.entity.device

data class DeviceStatEntity(
    val net_stat: Int?,
    val funs: Map<String, Map<String, Any?>>?
)
