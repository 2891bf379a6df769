/*
 * Deletes a wine by its wid on the server; only if the fragment is still resumed with a view does
 * it drop the wine locally and rerender, and any error is only logged.
 */
package com.welvonix.app.ui.home

import android.util.Log

import com.welvonix.app.network.ApiService

internal suspend fun DeviceFragment.performWineClose(wid: Long) {
    runCatching {
        ApiService.wineDelete(requireContext(), mapOf("wid" to wid))
    }.onSuccess {
        if (isResumed && _binding != null) {
            wineList.removeAll { it.wid == wid }
            renderWineViews()
        }
    }.onFailure { Log.e("DeviceFragment", "wineDelete failed", it) }
}
