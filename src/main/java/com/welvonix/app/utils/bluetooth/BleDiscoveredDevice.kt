package com.welvonix.app.utils.bluetooth

/**
 * 扫描发现的候选设备。
 */
data class BleDiscoveredDevice(
    val deviceId: String,
    val bleKey: String,
    val deviceName: String,
)
