package com.welvonix.app.utils.bluetooth

private const val DEFAULT_MESSAGE_TIMEOUT_MS = 10_000L

private const val DEFAULT_CONFIG_TIMEOUT_MS = 60_000L

private const val POST_CLOSE_DELAY_MS = 2_000L

private const val CONNECT_ATTEMPTS = 5

private const val RETRY_DELAY_MS = 1_000L

private const val MAX_WRITE_PACKET_SIZE = 20

private const val PACKET_HEADER_SIZE = 3

private const val WRITE_PACKET_DELAY_MS = 30L

private const val NOTIFY_BEFORE_WRITE_DELAY_MS = 120L

private const val KEY_SERVICE_UUID_SUFFIX = "FEE7"

private const val WIFI_SERVICE_UUID_SUFFIX = "FEE8"

/**
 * Standard Bluetooth Client Characteristic Configuration Descriptor UUID (0x2902).
 */
private const val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"

private const val CONNECT_TIMEOUT_MS = 10_000L

/**
 * waitForTargetBleDevice uses its own 20_000L literal, so changing this constant alone leaves that
 * scan timeout as it is.
 */
private const val BLE_DEVICE_SCAN_TIMEOUT_MS = 20_000L

private const val BLE_TARGET_DEVICE_NAME_PREFIX = "HCK2"
