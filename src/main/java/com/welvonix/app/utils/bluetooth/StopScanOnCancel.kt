/*
 * Provides the cancellation cleanup for the device wait. It cancels the poll job held in the
 * shared ref, then stops the scan through WaitForTargetBleDevice.stopScanning.
 */
package com.welvonix.app.utils.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Cancellation handler: stops the cancel poll and the running scan.
private class StopScanOnCancel(
    private val cancelPollJob: Ref.ObjectRef<Job?>,
    private val scanCallback: Ref.ObjectRef<ScanCallback?>,
    private val scope: CoroutineScope,
    private val scanner: BluetoothLeScanner?,
) : (Throwable?) -> Unit {
    /**
     * The throwable is ignored, so cleanup is the same whatever caused cancellation.
     */
    override fun invoke(throwable: Throwable?) {
        // The ref may still hold null if no poll job was stored, and then the safe call skips it.
        cancelPollJob.element?.cancel()
        WaitForTargetBleDevice.stopScanning(scanCallback, scope, scanner)
    }
}
