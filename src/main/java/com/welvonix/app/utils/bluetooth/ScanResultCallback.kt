/*
 * Ends the wait for a target device from inside the scan. A result whose address and resolved name
 * match ends it as FOUND. A platform scan failure ends it as TIMEOUT. In both cases it calls
 * WaitForTargetBleDevice.finish with the shared settled flag, poll job ref, callback ref, scope
 * and scanner, the same values the cancel poll uses.
 */
package com.welvonix.app.utils.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class ScanResultCallback(
    private val cont: CancellableContinuation<BleDeviceScanResult>,
    private val deviceId: String,
    private val protocol: BleProvisionProtocol,
    private val settled: Ref.BooleanRef,
    private val cancelPollJob: Ref.ObjectRef<Job?>,
    private val scanCallback: Ref.ObjectRef<ScanCallback?>,
    private val outerScope: CoroutineScope,
    private val scanner: BluetoothLeScanner?,
) : ScanCallback() {
    @SuppressLint("MissingPermission")
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        // Ignores results once the continuation is no longer active, for example after it was
        // resumed or cancelled, and ignores null results.
        if (!cont.isActive || result == null) return
        // A null device or address becomes a non-null string, so the comparison below needs no
        // null handling.
        val address = result.device?.address.orEmpty()
        if (address != deviceId) return
        val name = protocol.resolveScanDeviceName(result)
        // A matching address is not enough: the resolved name must also pass isTargetBleDevice,
        // otherwise scanning continues.
        if (protocol.isTargetBleDevice(name, address, deviceId)) {
            Log.d(protocol.tag, "waitForTargetBleDevice() found name=$name id=$address")
            WaitForTargetBleDevice.finish(
                settled,
                cancelPollJob,
                protocol,
                cont,
                scanCallback,
                outerScope,
                scanner,
                BleDeviceScanResult.FOUND,
            )
        }
    }

    /**
     * There is no separate failure result, so a scan error is reported to the waiter as TIMEOUT.
     */
    override fun onScanFailed(errorCode: Int) {
        Log.e(protocol.tag, "waitForTargetBleDevice() onScanFailed code=$errorCode")
        WaitForTargetBleDevice.finish(
            settled, cancelPollJob, protocol, cont, scanCallback, outerScope, scanner,
            BleDeviceScanResult.TIMEOUT,
        )
    }
}
