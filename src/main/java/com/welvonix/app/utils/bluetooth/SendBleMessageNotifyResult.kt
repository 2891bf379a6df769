/*
 * Delegates to awaitMessageFlow with the bytes and cancel check unchanged.
 */
package com.welvonix.app.utils.bluetooth

private suspend fun BleProvisionProtocol.GattSession.sendBleMessageNotifyResult(
    bytes: ByteArray,
    shouldCancel: () -> Boolean,
): BleMessageResult = awaitMessageFlow(bytes, shouldCancel)
