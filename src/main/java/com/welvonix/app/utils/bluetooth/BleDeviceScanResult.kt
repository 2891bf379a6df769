/*
 * Why a device scan ended: device found, timeout, or cancellation.
 */
package com.welvonix.app.utils.bluetooth

/** 设备扫描结束原因 */
enum class BleDeviceScanResult {
    FOUND,
    TIMEOUT,
    CANCELLED,
}
