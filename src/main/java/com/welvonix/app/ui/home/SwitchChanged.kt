/*
 * Sends a switch's on or off command and, on failure, restores the item's previous on state,
 * clears its loading flag and resyncs its view.
 */
package com.welvonix.app.ui.home

import android.view.View

internal suspend fun DeviceFragment.performSwitchChange(
    item: DeviceFragment.SwitchState,
    value: Boolean,
    items: MutableList<DeviceFragment.SwitchState>,
    index: Int,
    prevOn: Boolean,
    views: List<View>,
    syncChecked: (View, Boolean) -> Unit
) {
    // act 1 turns the function on, act 2 turns it off
    val ok = runDeviceIssue(item.fid, if (value) 1 else 2, 0)
    if (!ok) {
        // If the index no longer exists, nothing is restored.
        val cur = items.getOrNull(index) ?: return
        items[index] = cur.copy(isOn = prevOn, isLoading = false)
        views.getOrNull(index)?.let { syncChecked(it, prevOn) }
    }
}
