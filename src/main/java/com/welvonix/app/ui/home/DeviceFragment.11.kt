package com.welvonix.app.ui.home

import android.animation.ValueAnimator
import com.welvonix.app.R
import com.welvonix.app.adapter.DeviceAdapter
import com.welvonix.app.adapter.DeviceDemoAdapter
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.components.FlexWrapView
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.dialog.DeviceSettingDialog
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.itemView.DeviceLineSwitchItemView
import com.welvonix.app.itemView.DeviceMenuItemView
import com.welvonix.app.itemView.DeviceRowSwitchItemView
import com.welvonix.app.itemView.DeviceSeekBarItemView
import com.welvonix.app.itemView.DeviceUnitLineItemView
import kotlin.math.roundToInt

class DeviceFragment : BaseFragment(R.layout.fragment_device) {

    enum class DeviceScreen {
        LIST, SEARCH, CONTROL
    }

    private data class DetailTempState(
        val label: String,
        val value: Int
    )

    private var pagePollingPaused: Boolean = false
    private var pagePollingOpDepth: Int = 0

    private val menuItemViews = mutableListOf<DeviceMenuItemView>()
    private val sliderItemViews = mutableListOf<DeviceSeekBarItemView>()
    private val rowSwitchViews = mutableListOf<DeviceRowSwitchItemView>()
    private val lineSwitchViews = mutableListOf<DeviceLineSwitchItemView>()
    private var unitLineView: DeviceUnitLineItemView? = null
    private var deviceSettingDialog: DeviceSettingDialog? = null

    private var menuFlexView: FlexWrapView? = null

    private var detailOverlayPagUrl: String = ""
    private var lastDetailOverlayFid: Int = 0
    private var detailOverlayPagRunning: Boolean = false
    private var menuHeightAnimator: ValueAnimator? = null

    /**
     * Template 22 shows left/right compartments, other templates fridge/freezer.
     * Values come from temp1..temp3 in order and fall back to the label's default.
     */
    private fun buildRealtimeTemps(deviceInfo: DeviceInfoEntity): List<DetailTempState> {
        val temps = deviceInfo.realtime_temps ?: emptyMap()
        // A null ui_template counts as a non-22 template.
        val labels = if ((deviceInfo.ui_template ?: 0) == 22) {
            listOf("左箱" to 4, "右箱" to 4)
        } else {
            listOf("冷藏" to 4, "冷冻" to -10)
        }
        val keys = listOf("temp1", "temp2", "temp3")

        return labels.mapIndexed { index, (label, defaultValue) ->
            val value = temps[keys[index]].toIntOrNullSafe() ?: defaultValue
            DetailTempState(label = label, value = value)
        }
    }

    /**
     * Strings are parsed as Double then rounded: "3.6" gives 4 and "-3.5" gives -3, since ties
     * round toward positive infinity. Long is narrowed without a range check. A NaN value,
     * including the string "NaN", makes roundToInt throw.
     */
    private fun Any?.toIntOrNullSafe(): Int? {
        return when (val value = this) {
            null -> null
            is Int -> value
            is Long -> value.toInt()
            is Float -> value.roundToInt()
            is Double -> value.roundToInt()
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.roundToInt()
            else -> null
        }
    }

    override fun onDestroyView() {
        stopPagePolling()
        // Reset after polling stops so a recreated view starts with no pause and no nesting depth
        // left over.
        pagePollingOpDepth = 0
        pagePollingPaused = false
        stopDetailOverlayPag()
        // Menu item views are released before the list is cleared, because after clearing they can
        // no longer be reached here.
        for (view in menuItemViews) {
            view.onRelease()
        }
        menuItemViews.clear()
        sliderItemViews.clear()
        unitLineView = null
        deviceSettingDialog?.dismiss()
        deviceSettingDialog = null
        resetDeviceIssueState()
        rowSwitchViews.clear()
        lineSwitchViews.clear()
        currentDevSn = ""
        lastDetailOverlayFid = 0
        detailOverlayPagUrl = ""
        detailOverlayPagRunning = false
        // Cancelled before menuFlexView is dropped, so no further height updates run once the view
        // is gone.
        menuHeightAnimator?.cancel()
        menuHeightAnimator = null
        myDeviceAdapter = null
        demoDeviceAdapter = null
        menuFlexView = null
        // Cleared so each page is set up again when the view is recreated.
        listPageInited = false
        searchPageInited = false
        controlPageInited = false
        super.onDestroyView()
        _binding = null
    }

    private enum class DeviceIssueResult { SUCCESS, SKIPPED, FAILED }

    internal data class SwitchState(
        val title: String,
        val fid: Int,
        val isOn: Boolean,
        val isLoading: Boolean = false
    )

    internal data class SliderState(
        val label: String,
        val min: Int,
        val max: Int,
        val value: Int,
        val fid: Int,
        val act: Int,
        val isLoading: Boolean = false
    )

    private var _binding: FragmentDeviceBinding? = null
    private var listPageInited = false
    private var searchPageInited = false
    private var controlPageInited = false
    private var currentDevSn: String = ""
    private var myDeviceAdapter: DeviceAdapter? = null

    private var demoDeviceAdapter: DeviceDemoAdapter? = null

}
