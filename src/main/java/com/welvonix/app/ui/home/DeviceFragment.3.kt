package com.welvonix.app.ui.home

import android.content.res.ColorStateList
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.components.FlexWrapView
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.entity.device.WineEntity
import com.welvonix.app.itemView.DeviceMenuItemView
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.DeviceVisualLogic
import com.welvonix.app.utils.SystemUtil

class DeviceFragment : BaseFragment() {

    internal var _binding: FragmentDeviceBinding? = null

    private var currentControlDevice: DeviceEntity? = null
    private var currentControlInfo: DeviceInfoEntity? = null
    private var controlPageInited = false

    private var detailOverlayPagRunning = false
    private var lastDetailOverlayFid = 0
    private var detailOverlayPagUrl: String? = null

    private var menuFlexView: FlexWrapView? = null

    private var tempUnitLoading = false
    internal var tempUnitAct = 0

    internal val menuItems = mutableListOf<DeviceVisualLogic.MenuItemModel>()

    internal val menuItemViews = mutableListOf<DeviceMenuItemView>()

    internal val sliderItems = mutableListOf<SliderState>()

    private val rowSwitchItems = mutableListOf<SwitchState>()
    private val lineSwitchItems = mutableListOf<SwitchState>()

    private var currentDevSn: String = ""
    private var devicePoweredOn = false
    private var deviceNetOnline = false

    internal val wineList = mutableListOf<WineEntity>()

    /**
     * Runs on a coroutine, so the fragment may be detached or its view gone by the time the
     * request returns; every branch re-checks that before touching state.
     */
    private suspend fun loadWineList(devSn: String) {
        if (devSn.isBlank() || !isAdded) {
            return
        }
        runCatching { ApiService.wineList(requireContext(), mapOf("dev_sn" to devSn)) }
            .onSuccess { fromApi ->
                if (!isResumed || _binding == null) {
                    return
                }
                wineList.clear()
                // Entries whose wid is null or 0 are dropped.
                wineList.addAll(fromApi.filter { (it.wid ?: 0L) != 0L })
                renderWineViews()
            }
            .onFailure { e ->
                Log.e("DeviceFragment", "wineList failed", e)
                if (!isResumed || _binding == null) {
                    return
                }
                // On failure the list is emptied instead of kept, so wines from an earlier device
                // are never shown against the current one.
                wineList.clear()
                renderWineViews()
            }
    }

    private fun applyDeviceInfo(info: DeviceInfoEntity) {
        // Must be read before currentControlInfo is replaced below; the overlay detection compares
        // the old and new function codes.
        val previousFuns = DeviceVisualLogic.getInfoFunsMap(currentControlInfo?.funs)
        val nextFuns = DeviceVisualLogic.getInfoFunsMap(info.funs)
        // Function ids whose switch into the running code selects the detail overlay.
        listOf(3, 4).forEach { fid ->
            val runningCode = DeviceVisualLogic.detailOverlayPagRunningCode(fid) ?: return@forEach
            val previousCode = DeviceVisualLogic.formatFunCode(DeviceVisualLogic.getFunRawValue(previousFuns, fid))
            val nextCode = DeviceVisualLogic.formatFunCode(DeviceVisualLogic.getFunRawValue(nextFuns, fid))
            // Only a transition into the running code selects this fid; a value that stays running
            // keeps whichever fid was picked earlier.
            if (nextCode == runningCode && previousCode != runningCode) {
                lastDetailOverlayFid = fid
            }
        }
        val detailOverlayState = DeviceVisualLogic.buildDetailOverlayPagState(info, lastDetailOverlayFid)
        // A 0 fid from the builder leaves the last chosen fid in place.
        if (detailOverlayState.detailOverlayFid != 0) {
            lastDetailOverlayFid = detailOverlayState.detailOverlayFid
        }
        detailOverlayPagRunning = detailOverlayState.detailOverlayPagRunning
        detailOverlayPagUrl = detailOverlayState.detailOverlayPagUrl
        val isPoweredOn = DeviceVisualLogic.isDevicePoweredOn(nextFuns)
        devicePoweredOn = isPoweredOn
        deviceNetOnline = DeviceVisualLogic.isDeviceNetOnline(info.net_stat)
        currentControlInfo = info
        // A blank serial in an update never overwrites a serial already known.
        if (!info.dev_sn.isNullOrBlank()) {
            currentDevSn = info.dev_sn.orEmpty()
        }
        // Stays null until a device has been set; the info alone never creates one.
        currentControlDevice = currentControlDevice?.copy(
            nick_name = info.nick_name,
            model_name = info.model_name,
            model_cover = info.model_cover,
            ui_template = info.ui_template,
            realtime_temps = info.realtime_temps,
            setting_temps = info.setting_temps
        )
        updateControlHeader()
        buildControlState(info)
        renderControlState()
    }

    private fun buildControlState(info: DeviceInfoEntity) {
        val uiTemplate = info.ui_template ?: 0
        // Snapshots taken before clearing, so items with a command in flight keep their pending
        // values instead of being reset by this refresh.
        val oldMenuItems = menuItems.toList()
        val oldSliderItems = sliderItems.toList()
        val oldSwitches = lineSwitchItems.toList()

        menuItems.clear()
        DeviceVisualLogic.buildMenuItems(info).forEach { item ->
            val old = oldMenuItems.firstOrNull {
                it.fid == item.fid && it.act == item.act
            }
            menuItems.add(
                if (old?.isLoading == true) {
                    item.copy(
                        isOn = old.isOn,
                        isPagRunning = old.isPagRunning,
                        isLoading = true
                    )
                } else {
                    item
                }
            )
        }

        // A pending unit change keeps the unit the user chose instead of the one the device still
        // reports.
        val nextTempUnitAct = if (tempUnitLoading) {
            tempUnitAct
        } else {
            DeviceVisualLogic.getTempUnitAct(DeviceVisualLogic.getInfoFunsMap(info.funs))
        }
        tempUnitAct = nextTempUnitAct
        sliderItems.clear()
        buildSliderList(info, uiTemplate, nextTempUnitAct).forEach { slider ->
            val old = oldSliderItems.firstOrNull {
                it.fid == slider.fid && it.act == slider.act
            }
            sliderItems.add(
                if (old?.isLoading == true) {
                    slider.copy(
                        value = old.value,
                        isLoading = true
                    )
                } else {
                    slider
                }
            )
        }

        rowSwitchItems.clear()
        lineSwitchItems.clear()
        DeviceVisualLogic.buildSwitchLinesState(info).forEach { item ->
            val old = oldSwitches.firstOrNull { it.fid == item.fid }
            lineSwitchItems.add(
                if (old?.isLoading == true) {
                    SwitchState(item.title, item.fid, old.isOn, true)
                } else {
                    SwitchState(item.title, item.fid, item.isOn, false)
                }
            )
        }
    }

    private fun renderControlState() {
        // State is still built before the page exists; the first render after setup picks it up.
        if (_binding == null || !controlPageInited) {
            return
        }

        renderDetailTemps()
        renderDeviceVisual()
        syncMenuFromState()
        syncSeekbarFromState()
        renderSwitchViews()
        renderWineViews()
        updateTopActionsVisibility()
        syncIceMenuPagViews()
        syncDetailOverlayPagView()
        updateOfflineMaskVisibility()
    }

    private fun updateOfflineMaskVisibility() {
        if (_binding == null || !controlPageInited) {
            return
        }
        val maskState = DeviceVisualLogic.buildDeviceControlMaskState(deviceNetOnline, devicePoweredOn)
        binding.offlineMask.visibility = if (maskState.visible) View.VISIBLE else View.GONE
        binding.tvOfflineMaskTitle.text = maskState.title
        binding.tvOfflineMaskDesc.text = maskState.subtitle
        // Keeps the top bar drawn above the mask so its controls stay reachable while the mask
        // covers the page.
        binding.topBarContainer.bringToFront()
        updateControlHeaderAppearance()
    }

    private fun isControlMaskVisible(): Boolean {
        return DeviceVisualLogic.buildDeviceControlMaskState(deviceNetOnline, devicePoweredOn).visible
    }

    private fun updateControlHeaderAppearance() {
        if (_binding == null || !controlPageInited) {
            return
        }
        val maskVisible = isControlMaskVisible()
        // White over the mask and black otherwise, so header text and icons stay readable on
        // either background.
        val textColor = ContextCompat.getColor(
            requireContext(),
            if (maskVisible) R.color.white else R.color.black
        )
        binding.tvControlDeviceName.setTextColor(textColor)
        binding.tvCamera.setTextColor(textColor)
        binding.ivChange.applyHeaderIconTint(textColor)
        binding.ivCamera.applyHeaderIconTint(textColor)
        listOf(binding.btnSetting, binding.btnAdd).forEach { buttonView ->
            (buttonView.getChildAt(0) as? ImageView)?.applyHeaderIconTint(textColor)
        }
    }

    private fun ImageView.applyHeaderIconTint(color: Int) {
        imageTintList = ColorStateList.valueOf(color)
    }

    private fun canIssueDeviceCommand(): Boolean {
        // Offline warns the user; powered off but online refuses silently.
        if (!deviceNetOnline) {
            SystemUtil.showWarn(requireContext(), "设备未联网，无法操作任何指令")
            return false
        }
        return devicePoweredOn
    }

    internal fun renderDetailTemps() {
        val info = activeControlInfoForTemps() ?: return
        val temps = buildRealtimeTemps(info)
        val tempViews = listOf(
            Triple(binding.detailTemp1, binding.tvDetailTempValue1, binding.tvDetailTempLabel1),
            Triple(binding.detailTemp2, binding.tvDetailTempValue2, binding.tvDetailTempLabel2),
            Triple(binding.detailTemp3, binding.tvDetailTempValue3, binding.tvDetailTempLabel3)
        )
        // Three fixed slots; slots beyond the available temperatures are hidden, and any extra
        // temperatures are not shown.
        tempViews.forEachIndexed { index, (container, valueView, labelView) ->
            val temp = temps.getOrNull(index)
            container.visibility = if (temp == null) View.GONE else View.VISIBLE
            if (temp != null) {
                valueView.text = "${temp.value}${DeviceVisualLogic.getTempUnitSymbol(tempUnitAct)}"
                labelView.text = temp.label
            }
        }
    }

    private fun renderDeviceVisual() {
        val info = currentControlInfo ?: return
        val url = DeviceVisualLogic.getDeviceVisualImageUrl(info)

        Glide.with(this)
            .load(url)
            .placeholder(R.mipmap.product1)
            .error(R.mipmap.product1)
            .into(binding.ivControlDeviceVisual)
    }

    private fun renderMenuView() {
        // Old item views are released before being discarded.
        menuItemViews.forEach { it.onRelease() }
        menuItemViews.clear()
        binding.menuContainer.removeAllViews()

        val flexWrap = FlexWrapView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setItemsPerRow(4)
        }

        menuItems.forEachIndexed { index, _ ->
            val view = DeviceMenuItemView(requireContext())
            // The view is passed in directly because it is not yet in menuItemViews at this point.
            bindMenuItemView(index, view)
            view.setOnClickListener {
                // Looked up at tap time, so the check sees the loading state current when tapped,
                // not when the view was built.
                val currentItem = menuItems.getOrNull(index)
                if (currentItem?.isLoading == true) {
                    return@setOnClickListener
                }
                onMenuItemTap(index)
            }
            menuItemViews.add(view)
            flexWrap.addItem(view)
        }
        menuFlexView = flexWrap
        binding.menuContainer.addView(flexWrap)
        // Deferred until after the new views have been laid out.
        binding.menuContainer.post { syncMenuExpandUi() }
    }

    private fun bindMenuItemView(index: Int, target: DeviceMenuItemView? = null) {
        val item = menuItems.getOrNull(index) ?: return
        val view = target ?: menuItemViews.getOrNull(index) ?: return
        view.bind(
            title = item.title,
            defaultImage = item.defaultImage,
            activeImage = item.activeImage,
            isOn = item.isOn,
            isPagRunning = item.isPagRunning,
            pagUrl = DeviceVisualLogic.getMenuActionPagUrl(item),
            isLoading = item.isLoading
        )
    }

    private fun setMenuItemLoading(index: Int, loading: Boolean) {
        // An out-of-range index is ignored.
        val old = menuItems.getOrNull(index) ?: return
        menuItems[index] = old.copy(isLoading = loading)
        menuItemViews.getOrNull(index)?.let { bindMenuItemView(index, it) }
        syncMenuActionEnabled()
    }

}
