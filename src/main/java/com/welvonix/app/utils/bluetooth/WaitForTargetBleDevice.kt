package com.welvonix.app.utils.bluetooth

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun BleProvisionProtocol.waitForTargetBleDevice(
    shouldCancel: (() -> Boolean)?,
    deviceId: String
): BleDeviceScanResult {
    // This check runs before any Bluetooth work, so a cancelled caller gets CANCELLED rather than
    // TIMEOUT.
    if (shouldCancel?.invoke() == true) return BleDeviceScanResult.CANCELLED

    val bluetoothManager = getManager()
    val bluetoothAdapter = bluetoothManager?.adapter
    // A missing or disabled adapter reports TIMEOUT, so callers cannot tell it apart from a scan
    // that found nothing.
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
        Log.w(tag, "waitForTargetBleDevice() bluetooth unavailable")
        return BleDeviceScanResult.TIMEOUT
    }

    // getRemoteDevice throws on a malformed address. Any failure here only skips the cached match
    // and falls through to a live scan.
    runCatching {
        val device = bluetoothAdapter.getRemoteDevice(deviceId)
        if (isTargetBleDevice(device.name.orEmpty(), device.address, deviceId)) {
            Log.d(tag, "waitForTargetBleDevice() matched cached deviceId=$deviceId name=${device.name}")
            return BleDeviceScanResult.FOUND
        }
    }.onFailure { throwable ->
        Log.d(tag, "waitForTargetBleDevice() cached lookup skipped", throwable)
    }

    if (shouldCancel?.invoke() == true) return BleDeviceScanResult.CANCELLED

    val scanner = bluetoothAdapter.bluetoothLeScanner
    if (scanner == null) {
        Log.w(tag, "waitForTargetBleDevice() scanner unavailable")
        return BleDeviceScanResult.TIMEOUT
    }

    Log.d(tag, "waitForTargetBleDevice() start scan deviceId=$deviceId prefix=HCK2")
    // A null result from withTimeoutOrNull means 20 seconds passed without a result.
    return withTimeoutOrNull(20_000L) {
        scanForTargetBleDevice(shouldCancel, deviceId, scanner)
    } ?: BleDeviceScanResult.TIMEOUT.also {
        Log.e(tag, "waitForTargetBleDevice() timeout deviceId=$deviceId")
    }
}
