/*
 * Optimistically toggles one menu item: it stops animations that must end, applies the new menu
 * state and the item's temperature values, then sends the command and restores the snapshot if the
 * device rejects it.
 */
package com.welvonix.app.ui.home

import com.welvonix.app.utils.DeviceVisualLogic

internal suspend fun DeviceFragment.performMenuItemToggle(
    turnOn: Boolean,
    item: DeviceVisualLogic.MenuItemModel,
    index: Int,
    snapshot: List<DeviceVisualLogic.MenuItemModel>,
    issueAct: Int
) {
    if (!turnOn) {
        // Turning an item off only stops its own animation when its fid is 2.
        if (item.fid == 2) {
            menuItemViews.getOrNull(index)?.stopPag()
        }
    } else if (item.fid in DeviceVisualLogic.MENU_EXCLUSIVE_FIDS) {
        // Only one item of an exclusive function may run; stop the animation of the others that are on.
        snapshot.forEachIndexed { j, other ->
            if (j != index && other.fid == item.fid && other.isOn) {
                menuItemViews.getOrNull(j)?.stopPag()
            }
        }
    }
    // Built from the current menuItems, so the snapshot stays untouched for
    // revertMenuItemOptimistic to restore on failure.
    applyMenuItemsState(DeviceVisualLogic.applyMenuToggle(menuItems.toList(), index, turnOn, keepLoading = true))
    if (turnOn && item.hasTempValues()) applyMenuItemTempValues(item)
    val ok = runDeviceIssue(item.fid, issueAct, 0)
    if (!ok) revertMenuItemOptimistic(index, snapshot, item)
}
