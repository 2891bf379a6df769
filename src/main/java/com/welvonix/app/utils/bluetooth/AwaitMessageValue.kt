/*
 * Suspends for the next byte array from the channel and returns it unchanged.
 */
package com.welvonix.app.utils.bluetooth

import kotlinx.coroutines.channels.Channel

private suspend fun awaitMessageValue(
    notifyChannel: Channel<ByteArray>,
): ByteArray = notifyChannel.receive()
