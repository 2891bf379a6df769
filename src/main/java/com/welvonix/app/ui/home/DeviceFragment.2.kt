package com.welvonix.app.ui.home

import android.util.Log
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.adapter.DeviceAdapter
import com.welvonix.app.adapter.DeviceDemoAdapter
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.entity.device.WineEntity
import com.welvonix.app.network.ApiService
import kotlinx.coroutines.launch

class DeviceFragment : BaseFragment() {
    private var _binding: FragmentDeviceBinding? = null

    enum class DeviceScreen { LIST, SEARCH, CONTROL }

    private val myDeviceList = mutableListOf<DeviceEntity>()
    private val demoDeviceList = mutableListOf<DeviceEntity>()
    private val sliderItems = mutableListOf<SliderState>()
    private val wineList = mutableListOf<WineEntity>()

    private var myDeviceAdapter: DeviceAdapter? = null
    private var demoDeviceAdapter: DeviceDemoAdapter? = null

    private var deviceScreen = DeviceScreen.LIST
    private var currentDevSn = ""
    private var currentControlDevice: DeviceEntity? = null
    private var currentControlInfo: DeviceInfoEntity? = null
    private var controlPageInited = false
    private var openedControlFromDemo = false
    private var pagePollingPaused = false
    private var cachedSliderIdentitySignature = ""
    private var cachedSliderRangeSignature = ""

    private var deviceInfoRequesting = false

    /**
     * Zero devices clears the selection and shows search with demo devices, exactly one opens its
     * control page directly, and more than one shows the list.
     */
    private fun applyDeviceCountState() {
        when (myDeviceList.size) {
            0 -> {
                currentDevSn = ""
                currentControlDevice = null
                setDeviceScreen(DeviceScreen.SEARCH)
                loadDemoDevices()
            }
            1 -> {
                openedControlFromDemo = false
                openControlForDevice(myDeviceList.first(), fromDemo = false)
            }
            else -> {
                setDeviceScreen(DeviceScreen.LIST)
                myDeviceAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun loadDemoDevices() {
        lifecycleScope.launch {
            val list = runCatching { ApiService.devDemoList(requireContext()) }
                .onFailure { Log.e("DeviceFragment", "devDemoList failed", it) }
                .getOrDefault(emptyList())
            // The request suspends, so the view may be gone by now; views are touched only while
            // attached with a binding.
            if (!isAdded || _binding == null) return@launch

            demoDeviceList.clear()
            demoDeviceList.addAll(list)
            demoDeviceAdapter?.notifyDataSetChanged()

            val isEmpty = demoDeviceList.isEmpty()
            getBinding().deviceDemoList.isVisible = !isEmpty
            getBinding().emptyView.isVisible = isEmpty
        }
    }

    private fun reportDevOpenLog(devSn: String) {
        if (devSn.isBlank()) return
        lifecycleScope.launch {
            runCatching { ApiService.logDevOpen(requireContext(), mapOf("dev_sn" to devSn)) }
        }
    }

    private fun openControlForDevice(device: DeviceEntity, fromDemo: Boolean) {
        resetDeviceIssueState()
        openedControlFromDemo = fromDemo
        currentControlDevice = device
        currentControlInfo = null
        currentDevSn = device.dev_sn.orEmpty()
        wineList.clear()
        cachedSliderIdentitySignature = ""
        cachedSliderRangeSignature = ""

        // The control page first shows the temperatures already in the list entity, until devInfo
        // returns the full info.
        makePreviewInfo(device)?.let { buildControlState(it) } ?: sliderItems.clear()
        updateControlHeader()
        if (controlPageInited) renderControlState()
        setDeviceScreen(DeviceScreen.CONTROL)

        val devSn = device.dev_sn.orEmpty()
        // Open logs are sent only for the user's own devices, never for demo devices.
        if (!fromDemo && devSn.isNotBlank()) reportDevOpenLog(devSn)
        getDeviceInfo(devSn)
    }

    private fun makePreviewInfo(device: DeviceEntity?): DeviceInfoEntity? {
        return device?.let { dev ->
            DeviceInfoEntity(
                dev.dev_sn,
                dev.nick_name,
                dev.model_name,
                dev.model_cover,
                dev.ui_template,
                dev.net_stat,
                null,
                dev.realtime_temps,
                dev.setting_temps,
                null,
                null
            )
        }
    }

    /**
     * Full info once loaded, otherwise a preview built from the list entity.
     */
    private fun activeControlInfoForTemps(): DeviceInfoEntity? {
        return currentControlInfo ?: makePreviewInfo(currentControlDevice)
    }

    private fun getDeviceInfo(devSn: String) {
        // The flag is shared with polling, so only one devInfo request runs at a time.
        if (devSn.isBlank() || deviceInfoRequesting || !isAdded) return

        // The spinner shows only while no full info exists yet; later refreshes keep the current
        // page visible.
        val shouldShowLoading = currentControlInfo == null
        if (shouldShowLoading) getBinding().pbLoading.isVisible = true
        deviceInfoRequesting = true

        lifecycleScope.launch {
            runCatching { ApiService.devInfo(requireContext(), mapOf("dev_sn" to devSn)) }
                .onSuccess {
                    // A response arriving while not resumed is dropped, and the wine list is then
                    // not loaded either.
                    if (isResumed && _binding != null) {
                        applyDeviceInfo(it)
                        getWineList(devSn)
                    }
                }
                .onFailure { Log.e("DeviceFragment", "devInfo failed", it) }

            // Cleared after both success and failure, or later loads and polls would never run.
            deviceInfoRequesting = false
            if (shouldShowLoading && _binding != null && isResumed) {
                getBinding().pbLoading.isVisible = false
            }
            syncPagePolling()
        }
    }

    // Silent background refresh of the opened device while the control page is shown.
    private fun pollDeviceInfoOnce() {
        // Demo devices are never polled, and no poll starts while paused or while another request
        // is running.
        if (deviceScreen != DeviceScreen.CONTROL ||
            currentDevSn.isBlank() ||
            openedControlFromDemo ||
            deviceInfoRequesting ||
            pagePollingPaused ||
            !isAdded
        ) {
            return
        }
        val devSn = currentDevSn
        deviceInfoRequesting = true
        lifecycleScope.launch {
            runCatching { ApiService.devInfo(requireContext(), mapOf("dev_sn" to devSn)) }
                .onSuccess {
                    // Pausing can happen during the request, so it is checked again before
                    // applying.
                    if (isResumed && _binding != null && !pagePollingPaused) applyDeviceInfo(it)
                }
            deviceInfoRequesting = false
        }
    }

    private fun getWineList(devSn: String) {
        lifecycleScope.launch {
            loadWineList(devSn)
        }
    }

}
