/*
 * Reasons a BLE scan could not start: Bluetooth off, or start failure.
 */
package com.welvonix.app.utils.bluetooth

/** 未能启动蓝牙扫描时的原因 */
enum class BleDiscoveryStartError {
    BLUETOOTH_OFF,
    START_FAILED,
}
