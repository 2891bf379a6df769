/*
 * Configuration outcome: success flag, optional key, and a cancellation flag.
 */
package com.welvonix.app.utils.bluetooth

data class BleConfigResult(
    val success: Boolean,
    val key: String? = null,
    val cancelled: Boolean = false,
)
