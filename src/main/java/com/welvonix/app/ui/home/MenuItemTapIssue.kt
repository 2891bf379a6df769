package com.welvonix.app.ui.home

import com.welvonix.app.utils.DeviceVisualLogic

// Applies the item's temperature values, then reverts the sliders if the device rejects the command.
internal suspend fun DeviceFragment.performMenuItemTapIssue(
    item: DeviceVisualLogic.MenuItemModel,
    issueAct: Int,
    issueValue: Int,
    sliderSnapshot: List<DeviceFragment.SliderState>
) {
    // Temperatures are applied before the device call, so the UI reflects them immediately.
    if (item.hasTempValues()) applyMenuItemTempValues(item)
    val ok = runDeviceIssue(item.fid, issueAct, issueValue)
    // On failure, only the sliders are restored from the snapshot.
    if (!ok) revertSliderValues(sliderSnapshot)
}
