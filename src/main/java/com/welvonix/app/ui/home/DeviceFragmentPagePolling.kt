/*
 * Refreshes whichever device page the fragment shows every few seconds until the calling scope is
 * cancelled. Ticks are skipped while the fragment is detached, not resumed, without a binding, or
 * paused.
 */
package com.welvonix.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val PAGE_REFRESH_INTERVAL_MS = 3000L

suspend fun CoroutineScope.pollDevicePagesWhileActive(fragment: DeviceFragment) {
    while (isActive) {
        delay(PAGE_REFRESH_INTERVAL_MS)
        // A skipped tick still waits a full interval, so the first refresh after resuming comes up
        // to 3000 ms later.
        if (!fragment.isAdded || fragment._binding == null || !fragment.isResumed || fragment.pagePollingPaused) {
            continue
        }
        // Screens other than the list and control pages are not polled.
        when (fragment.deviceScreen) {
            DeviceFragment.DeviceScreen.LIST -> fragment.pollDeviceListOnce()
            DeviceFragment.DeviceScreen.CONTROL -> fragment.pollDeviceInfoOnce()
            else -> Unit
        }
    }
}
