/*
 * Sends the temperature unit command as fid 20 and, on failure, converts the sliders back from act
 * to fromAct and redraws them.
 */
package com.welvonix.app.ui.home

internal suspend fun DeviceFragment.performTempUnitChange(act: Int, fromAct: Int) {
    val ok = runDeviceIssue(20, act, 0)
    if (!ok) {
        // Convert the sliders back to the previous unit.
        val restored = mapSliderListByUnit(sliderItems, act, fromAct)
        sliderItems.clear()
        sliderItems.addAll(restored)
        applyLocalSettingTemps(restored)
        tempUnitAct = fromAct
        renderDetailTemps()
        syncSeekbarFromState()
    }
}
