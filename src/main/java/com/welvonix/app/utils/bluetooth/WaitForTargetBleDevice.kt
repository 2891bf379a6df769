package com.welvonix.app.utils.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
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
    return withTimeoutOrNull(BLE_DEVICE_SCAN_TIMEOUT_MS) {
        scanForTargetBleDevice(shouldCancel, deviceId, scanner)
    } ?: BleDeviceScanResult.TIMEOUT.also {
        Log.e(tag, "waitForTargetBleDevice() timeout deviceId=$deviceId")
    }
}

/**
 * Shared end of a target-device scan wait, used by ScanResultCallback, pollForCancel and
 * StopScanOnCancel. Same steps as finishScan/stopScanning in ScanForTargetBleDevice.kt,
 * with a nullable scanner.
 */
internal object WaitForTargetBleDevice {
    /**
     * Settles the wait once: later calls return at once. Stops the cancel poll and the scan, then
     * resumes the continuation with result if it is still active.
     */
    fun finish(
        settled: Ref.BooleanRef,
        cancelPollJob: Ref.ObjectRef<Job?>,
        protocol: BleProvisionProtocol,
        cont: CancellableContinuation<BleDeviceScanResult>,
        scanCallback: Ref.ObjectRef<ScanCallback?>,
        scope: CoroutineScope,
        scanner: BluetoothLeScanner?,
        result: BleDeviceScanResult,
    ) {
        if (settled.element) return
        settled.element = true
        cancelPollJob.element?.cancel()
        stopScanning(scanCallback, scope, scanner)
        with(protocol) { cont.safeResumeScan(result) }
    }

    /** Stops the scan started with the stored callback and clears it, so a second stop is a no-op. */
    fun stopScanning(
        scanCallback: Ref.ObjectRef<ScanCallback?>,
        scope: CoroutineScope,
        scanner: BluetoothLeScanner?,
    ) {
        // Errors from stopScan are ignored because the scan is ending either way.
        scanCallback.element?.let { callback ->
            runCatching { scanner?.stopScan(callback) }
        }
        scanCallback.element = null
    }
}
