/*
 * Polls a caller-supplied cancel check while a BLE scan waits for a target device. When the check
 * says to cancel, it ends the wait with a CANCELLED result. It passes
 * WaitForTargetBleDevice.finish the same settled flag, poll job and callback refs that the scan
 * callback passes.
 */
package com.welvonix.app.utils.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.util.Log
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Checks shouldCancel every 80 ms while the scan is still pending.
private suspend fun BleProvisionProtocol.pollForCancel(
    deviceId: String,
    shouldCancel: () -> Boolean,
    settled: Ref.BooleanRef,
    cancelPollJob: Ref.ObjectRef<Job?>,
    cont: CancellableContinuation<BleDeviceScanResult>,
    scanCallback: Ref.ObjectRef<ScanCallback?>,
    outerScope: CoroutineScope,
    scanner: BluetoothLeScanner?,
) {
    // The loop also ends when this coroutine is cancelled, for example when the poll job is
    // cancelled.
    while (coroutineContext.isActive) {
        if (shouldCancel()) {
            Log.d(tag, "waitForTargetBleDevice() cancelled deviceId=$deviceId")
            WaitForTargetBleDevice.finish(
                settled,
                cancelPollJob,
                this@pollForCancel,
                cont,
                scanCallback,
                outerScope,
                scanner,
                BleDeviceScanResult.CANCELLED,
            )
            // Stops after one finish call so this loop never reports CANCELLED twice.
            break
        }
        // The delay is also a cancellation point, so cancelling the job stops polling within one
        // interval.
        delay(80)
    }
}
