package com.welvonix.app.utils.bluetooth

/**
 * 消息命令结果。
 *
 * valueHex holds the device reply (BleProvisionCrypto.bytesToHex form) and is set only on success;
 * cancelled is independent of success.
 */
data class BleMessageResult(
    val success: Boolean,
    val valueHex: String? = null,
    val cancelled: Boolean = false,
)
