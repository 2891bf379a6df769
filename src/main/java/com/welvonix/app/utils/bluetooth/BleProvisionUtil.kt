/*
 * Holds the fixed timeouts, delays, retry counts, packet sizes, UUID suffixes and device-name
 * prefix shared by the BLE provisioning code as compile-time constants.
 */
package com.welvonix.app.utils.bluetooth

internal const val DEFAULT_MESSAGE_TIMEOUT_MS = 10_000L

internal const val DEFAULT_CONFIG_TIMEOUT_MS = 60_000L

internal const val POST_CLOSE_DELAY_MS = 2_000L

internal const val CONNECT_ATTEMPTS = 5

internal const val RETRY_DELAY_MS = 1_000L

internal const val MAX_WRITE_PACKET_SIZE = 20

internal const val PACKET_HEADER_SIZE = 3

internal const val WRITE_PACKET_DELAY_MS = 30L

internal const val NOTIFY_BEFORE_WRITE_DELAY_MS = 120L

internal const val KEY_SERVICE_UUID_SUFFIX = "FEE7"

internal const val WIFI_SERVICE_UUID_SUFFIX = "FEE8"

/**
 * The Bluetooth-standard Client Characteristic Configuration Descriptor (0x2902) expanded onto the
 * Bluetooth base UUID; it is the descriptor written to switch notifications on or off.
 */
internal const val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"

internal const val CONNECT_TIMEOUT_MS = 10_000L

internal const val BLE_DEVICE_SCAN_TIMEOUT_MS = 20_000L

internal const val BLE_TARGET_DEVICE_NAME_PREFIX = "HCK2"
