package com.welvonix.app.ui.home

internal suspend fun DeviceFragment.performSliderSeekFinished(
    slider: DeviceFragment.SliderState,
    value: Int,
    index: Int,
    prevValue: Int
) {
    val ok = runDeviceIssue(slider.fid, slider.act, value)
    if (!ok) {
        // Roll the slider back to the value it had before the drag.
        val cur = sliderItems.getOrNull(index) ?: return
        sliderItems[index] = cur.copy(value = prevValue)
        sliderItemViews.getOrNull(index)?.syncValue(prevValue)
    }
}
