/*
 * Suspends until a BLE scan reports the target device, the scan fails or cannot start, the
 * caller's cancel check returns true, or the coroutine is cancelled. The scan callback, an
 * optional polling job and the cancellation handler share three reference cells: a finished flag,
 * the poll job and the stored scan callback. Every ending path except coroutine cancellation goes
 * through finishScan, whose flag check lets only the first of them resume the continuation. Scan
 * failures and start failures both come back as TIMEOUT.
 */
package com.welvonix.app.utils.bluetooth

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Has no time limit of its own; waitForTargetBleDevice wraps it in withTimeoutOrNull, and that
 * timeout arrives here as cancellation.
 */
internal suspend fun BleProvisionProtocol.scanForTargetBleDevice(
    shouldCancel: (() -> Boolean)?,
    deviceId: String,
    scanner: android.bluetooth.le.BluetoothLeScanner
): BleDeviceScanResult = suspendCancellableCoroutine { continuation ->
    val finished = Ref.BooleanRef()
    val cancelWatchJob = Ref.ObjectRef<Job?>()
    val scanCallbackRef = Ref.ObjectRef<ScanCallback?>()
    // Built on the caller's context, so the poll job is a child of the caller's job and is
    // cancelled along with it.
    val scanScope = CoroutineScope(continuation.context)
    val protocol = this
    val scanCallback =
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results without a device are skipped. The name falls back from the device name
                // to the advertised name in the scan record, then to an empty string, before
                // matching.
                val device = result.device ?: return
                val name = device.name ?: result.scanRecord?.deviceName ?: ""
                if (protocol.isTargetBleDevice(name, device.address, deviceId)) {
                    finishScan(
                        protocol = protocol,
                        continuation = continuation,
                        result = BleDeviceScanResult.FOUND,
                        finished = finished,
                        cancelWatchJob = cancelWatchJob,
                        scanCallbackRef = scanCallbackRef,
                        scanScope = scanScope,
                        scanner = scanner
                    )
                }
            }

            // A scan failure has no result of its own and is reported as TIMEOUT; the error code
            // is not used.
            override fun onScanFailed(errorCode: Int) {
                finishScan(
                    protocol = protocol,
                    continuation = continuation,
                    result = BleDeviceScanResult.TIMEOUT,
                    finished = finished,
                    cancelWatchJob = cancelWatchJob,
                    scanCallbackRef = scanCallbackRef,
                    scanScope = scanScope,
                    scanner = scanner
                )
            }
        }
    // Stored before startScan so that stopScanning, from any path, finds and stops this exact
    // callback.
    scanCallbackRef.element = scanCallback
    // On cancellation, for example when the outer timeout fires, this handler bypasses finishScan
    // and never resumes the continuation. It only stops the poll job and the scan.
    continuation.invokeOnCancellation {
        cancelWatchJob.element?.cancel()
        stopScanning(
            scanCallbackRef = scanCallbackRef,
            scanScope = scanScope,
            scanner = scanner
        )
    }

    // With no cancel check, no poll job is started, and only a match, a failure or coroutine
    // cancellation ends the wait.
    if (shouldCancel != null) {
        cancelWatchJob.element =
            scanScope.launch {
                // Poll the caller's cancel check while the scan is running
                while (isActive && !finished.element) {
                    if (shouldCancel()) {
                        finishScan(
                            protocol = protocol,
                            continuation = continuation,
                            result = BleDeviceScanResult.CANCELLED,
                            finished = finished,
                            cancelWatchJob = cancelWatchJob,
                            scanCallbackRef = scanCallbackRef,
                            scanScope = scanScope,
                            scanner = scanner
                        )
                        return@launch
                    }
                    // Because the check runs every 100 ms, a cancel request can take up to about
                    // that long to end the scan.
                    delay(100L)
                }
            }
    }

    // If startScan throws, the throwable is logged rather than propagated, and the wait ends with
    // TIMEOUT.
    runCatching {
        scanner.startScan(scanCallback)
    }.onFailure { throwable ->
        Log.e(tag, "waitForTargetBleDevice() startScan failed", throwable)
        finishScan(
            protocol = protocol,
            continuation = continuation,
            result = BleDeviceScanResult.TIMEOUT,
            finished = finished,
            cancelWatchJob = cancelWatchJob,
            scanCallbackRef = scanCallbackRef,
            scanScope = scanScope,
            scanner = scanner
        )
    }
}

/**
 * Stops the scan only while a callback is still stored and then clears it, so a second call does
 * nothing. Errors from stopScan are swallowed.
 */
private fun stopScanning(
    scanCallbackRef: Ref.ObjectRef<ScanCallback?>,
    scanScope: CoroutineScope,
    scanner: android.bluetooth.le.BluetoothLeScanner
) {
    scanCallbackRef.element?.let { callback ->
        runCatching { scanner.stopScan(callback) }
    }
    scanCallbackRef.element = null
}

/**
 * Shared end for a match, a scan failure, a start failure and the cancel poll. The flag is set
 * first so that any later call returns at once. The poll job is cancelled and the scan stopped
 * before safeResumeScan hands back the result.
 */
private fun finishScan(
    protocol: BleProvisionProtocol,
    continuation: CancellableContinuation<BleDeviceScanResult>,
    result: BleDeviceScanResult,
    finished: Ref.BooleanRef,
    cancelWatchJob: Ref.ObjectRef<Job?>,
    scanCallbackRef: Ref.ObjectRef<ScanCallback?>,
    scanScope: CoroutineScope,
    scanner: android.bluetooth.le.BluetoothLeScanner
) {
    if (finished.element) return
    finished.element = true
    cancelWatchJob.element?.cancel()
    stopScanning(
        scanCallbackRef = scanCallbackRef,
        scanScope = scanScope,
        scanner = scanner
    )
    with(protocol) { continuation.safeResumeScan(result) }
}
