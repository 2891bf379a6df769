/*
 * Suspends until the next byte array is received from the channel and returns it.
 */
package com.welvonix.app.utils.bluetooth

import kotlinx.coroutines.channels.Channel

private suspend fun awaitConfigValue(
    notifyChannel: Channel<ByteArray>,
): ByteArray = notifyChannel.receive()
