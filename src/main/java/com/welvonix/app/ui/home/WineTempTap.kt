/*
 * Shows the new wine temperature at once, and restores prevValue if the device rejects it.
 */
package com.welvonix.app.ui.home

internal suspend fun DeviceFragment.performWineTempTap(
    fid: Int,
    act: Int,
    issueValue: Int,
    prevValue: Int
) {
    applyWineTempValue(fid, act, issueValue)
    val ok = runDeviceIssue(fid, act, issueValue)
    if (!ok) applyWineTempValue(fid, act, prevValue)
}
