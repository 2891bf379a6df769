/*
 * Closed set of progress states for BLE configuration; a when over them can be exhaustive.
 */
package com.welvonix.app.utils.bluetooth

sealed class BleConfigProgress {
    data object Reconnect : BleConfigProgress()

    data object ConfigFail : BleConfigProgress()

    data object LinkFail : BleConfigProgress()

    data object LinkSuccess : BleConfigProgress()

    data object AllowConfig : BleConfigProgress()
}
