/*
 * Delegates to awaitConfigFlow, passing the config bytes, cancel check and progress callback
 * through unchanged.
 */
package com.welvonix.app.utils.bluetooth

private suspend fun BleProvisionProtocol.GattSession.sendBleConfigNotifyResult(
    configBytes: ByteArray,
    shouldCancel: () -> Boolean,
    onProgress: (BleConfigProgress) -> Unit,
): BleConfigResult = awaitConfigFlow(configBytes, shouldCancel, onProgress)
