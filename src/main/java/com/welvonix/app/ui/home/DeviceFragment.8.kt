package com.welvonix.app.ui.home

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.itemView.DeviceLineSwitchItemView
import com.welvonix.app.itemView.DeviceRowSwitchItemView
import com.welvonix.app.itemView.DeviceUnitLineItemView
import com.welvonix.app.utils.DeviceVisualLogic
import kotlinx.coroutines.launch

// This file shows part 8 of 11 of the DeviceFragment class. It covers the switch and
// temperature-unit handling, the local temperature settings, the device-issue state reset
// and the issue call. Members declared in other parts and used here:
//   private fun canIssueDeviceCommand(): Boolean
//   fun renderDetailTemps()
//   fun syncSeekbarFromState()
//   suspend fun runWithInfoUpdatePaused(block: suspend () -> Unit)
//   suspend fun issueDevice(fid: Int, act: Int, value: Int): DeviceIssueResult
//   class SliderState
//   class SwitchState
class DeviceFragment : BaseFragment() {

    private val menuItems = mutableListOf<DeviceVisualLogic.MenuItemModel>()


    private var currentControlInfo: DeviceInfoEntity? = null
    private var currentControlDevice: DeviceEntity? = null
    private val sliderItems = mutableListOf<SliderState>()
    private val rowSwitchItems = mutableListOf<SwitchState>()
    private val lineSwitchItems = mutableListOf<SwitchState>()

    private var unitLineView: DeviceUnitLineItemView? = null
    private var tempUnitAct: Int = 1
    private var tempUnitLoading: Boolean = false

    private enum class DeviceIssueResult {
        SUCCESS,
        SKIPPED,
        FAILED
    }

    private val deviceIssuePending = mutableSetOf<String>()

    private var issueLogAbortSeq = 0

    private fun onSwitchChanged(
        items: MutableList<SwitchState>,
        views: List<View>,
        index: Int,
        isOn: Boolean,
        syncUi: (View, Boolean) -> Unit
    ) {
        // An index with no stored switch state is ignored, so a stale or out-of-range callback
        // does nothing.
        val curItem = items.getOrNull(index) ?: return
        // While a command for this switch is in flight, the view is set back to the stored state,
        // so the user's toggle is dropped instead of queued.
        if (curItem.isLoading) {
            views.getOrNull(index)?.let { syncUi(it, curItem.isOn) }
            return
        }
        // Captured before the optimistic update below, because items[index] already holds the new
        // value once it runs.
        val previous = curItem.isOn
        items[index] = curItem.copy(isOn = isOn, isLoading = true)
        val view = views.getOrNull(index)
        if (view is DeviceRowSwitchItemView) {
            view.setLoading(true)
        } else if (view is DeviceLineSwitchItemView) {
            view.setLoading(true)
        }

        fun resetLoading() {
            // Re-reads the list entry, because applySwitchUpdate may have replaced it, and only
            // the loading flag is cleared.
            val current = items.getOrNull(index) ?: return
            items[index] = current.copy(isLoading = false)
            when (val item = views.getOrNull(index)) {
                is DeviceRowSwitchItemView -> item.setLoading(false)
                is DeviceLineSwitchItemView -> item.setLoading(false)
            }
        }

        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    applySwitchUpdate(
                        curItem = curItem,
                        isOn = isOn,
                        items = items,
                        index = index,
                        previous = previous,
                        views = views,
                        syncUi = syncUi
                    )
                }
            } catch (error: Throwable) {
                // Loading is cleared on failure and cancellation too, then the error is rethrown
                // so it still reaches the coroutine's handler.
                resetLoading()
                throw error
            }
            resetLoading()
        }
    }

    private fun onTempUnitChange(newAct: Int) {
        // Only unit codes 1 and 2 are accepted, and reselecting the active unit is a no-op.
        if (newAct != 1 && newAct != 2) return
        if (newAct == tempUnitAct) return
        if (!canIssueDeviceCommand()) return
        if (tempUnitLoading) return

        val oldAct = tempUnitAct
        // Sliders and setting temps are converted locally before the command is sent, so the
        // detail view shows the new unit at once.
        val mappedSliders = mapSliderListByUnit(sliderItems, oldAct, newAct)
        sliderItems.clear()
        sliderItems.addAll(mappedSliders)
        applyLocalSettingTemps(mappedSliders)

        tempUnitAct = newAct
        // Blocks further unit changes until the coroutine below finishes.
        tempUnitLoading = true
        renderDetailTemps()
        syncSeekbarFromState()
        unitLineView?.bind(newAct, true) { onTempUnitChange(it) }

        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    applyTempUnitUpdate(newAct, oldAct)
                }
            } catch (error: Throwable) {
                tempUnitLoading = false
                // Rebinds with tempUnitAct rather than newAct, so the view shows whatever unit the
                // update left in place.
                unitLineView?.bind(tempUnitAct, false) { onTempUnitChange(it) }
                throw error
            }
            tempUnitLoading = false
            unitLineView?.bind(tempUnitAct, false) { onTempUnitChange(it) }
        }
    }

    private fun mapSliderListByUnit(
        sliderList: List<SliderState>,
        fromAct: Int,
        toAct: Int
    ): List<SliderState> {
        // Prefers the info template over the device template, with 0 when neither is present.
        val uiTemplate = currentControlInfo?.ui_template ?: currentControlDevice?.ui_template ?: 0
        val sliderDefs = DeviceVisualLogic.getSliderDefs(uiTemplate)
        return sliderList.mapIndexed { i, slider ->
            val def = sliderDefs.getOrNull(i) ?: return@mapIndexed slider
            val min = DeviceVisualLogic.toIssueTempValue(def.min, toAct)
            val max = DeviceVisualLogic.toIssueTempValue(def.max, toAct)
            val converted = DeviceVisualLogic.convertTempValueByUnit(slider.value, fromAct, toAct)
            slider.copy(
                value = converted.coerceIn(min, max),
                min = min,
                max = max
            )
        }
    }

    private fun applyLocalSettingTemps(sliderList: List<SliderState>) {
        val settingTemps = currentControlInfo?.setting_temps
            ?: currentControlDevice?.setting_temps
        // Edits a copy, so the map held by the previous entity is not mutated.
        val next = settingTemps?.toMutableMap() ?: linkedMapOf()
        sliderList.forEachIndexed { index, slider ->
            val key = DeviceVisualLogic.INFO_TEMP_FIELD_KEYS.getOrNull(index) ?: return@forEachIndexed
            next[key] = slider.value
        }
        currentControlInfo = currentControlInfo?.copy(setting_temps = next)
        currentControlDevice = currentControlDevice?.copy(setting_temps = next)
    }

    private fun resetDeviceIssueState() {
        issueLogAbortSeq++
        deviceIssuePending.clear()
        tempUnitLoading = false
        menuItems.indices.forEach { index ->
            val item = menuItems[index]
            menuItems[index] = item.copy(isLoading = false)
        }
        sliderItems.indices.forEach { index ->
            val item = sliderItems[index]
            sliderItems[index] = item.copy(isLoading = false)
        }
        rowSwitchItems.indices.forEach { index ->
            val item = rowSwitchItems[index]
            rowSwitchItems[index] = item.copy(isLoading = false)
        }
        lineSwitchItems.indices.forEach { index ->
            val item = lineSwitchItems[index]
            lineSwitchItems[index] = item.copy(isLoading = false)
        }
    }

    suspend fun runDeviceIssue(
        fid: Int,
        act: Int,
        value: Int
    ): Boolean {
        return issueDevice(
            fid = fid,
            act = act,
            value = value
        ) == DeviceIssueResult.SUCCESS
    }

}
