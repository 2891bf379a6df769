/*
 * Sends a power command while info updates are paused: true sends 1, false sends 2.
 */
package com.welvonix.app.ui.home

suspend fun DeviceFragment.toggleDevicePower(
    turnOn: Boolean
) {
    runWithInfoUpdatePaused {
        issueDevice(
            1,
            if (turnOn) 1 else 2,
            0
        )
    }
}
