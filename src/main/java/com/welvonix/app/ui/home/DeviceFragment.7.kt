package com.welvonix.app.ui.home

import androidx.lifecycle.lifecycleScope
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.itemView.DeviceLineSwitchItemView
import com.welvonix.app.itemView.DeviceRowSwitchItemView
import com.welvonix.app.itemView.DeviceSeekBarItemView
import com.welvonix.app.utils.DeviceVisualLogic
import com.welvonix.app.utils.SystemUtil
import kotlinx.coroutines.launch

class DeviceFragment : BaseFragment() {

    private var _binding: FragmentDeviceBinding? = null

    private val menuItems = mutableListOf<DeviceVisualLogic.MenuItemModel>()
    private var tempUnitAct: Int = 0

    private val sliderItems = mutableListOf<SliderState>()
    private val sliderItemViews = mutableListOf<DeviceSeekBarItemView>()
    private val rowSwitchItems = mutableListOf<SwitchState>()
    private val lineSwitchItems = mutableListOf<SwitchState>()

    private val rowSwitchViews = mutableListOf<DeviceRowSwitchItemView>()
    private val lineSwitchViews = mutableListOf<DeviceLineSwitchItemView>()

    private fun onMenuItemTap(index: Int) {
        val item = menuItems.getOrNull(index) ?: return
        // While a request for this item is pending, taps are ignored so the same command is not
        // sent twice.
        if (item.isLoading) return

        // 温度档：按当前温度单位换算后下发，并保存滑块快照用于失败回滚
        if (item.fid == 22) {
            val act = item.act
            val rawVal = DeviceVisualLogic.getMenuItemIssueValue(item) ?: return
            val value = DeviceVisualLogic.toIssueTempValue(rawVal, tempUnitAct)
            setMenuItemLoading(index, true)
            // The list is copied before the request, so later replacements in sliderItems do not
            // change the snapshot used for rollback.
            val sliderSnapshot = sliderItems.map { it.copy() }

            lifecycleScope.launch {
                try {
                    runWithInfoUpdatePaused { menuItemTapUpdate(item, this@DeviceFragment, act, value, sliderSnapshot) }
                } finally {
                    // The item is looked up again by index because menuItems may have changed
                    // meanwhile; an index now out of range is skipped.
                    menuItems.getOrNull(index)?.let { if (it.isLoading) setMenuItemLoading(index, false) }
                }
            }
            return
        }

        val turningOn = !item.isOn
        val blockMessage = DeviceVisualLogic.getMenuActionBlockReason(item, turningOn, menuItems)
        // A blocked action only shows the message; no loading state is set.
        if (blockMessage != null) {
            SystemUtil.alert(requireContext(), blockMessage)
            return
        }

        val menuIssueAct = DeviceVisualLogic.getMenuIssueAct(item, turningOn) ?: return

        setMenuItemLoading(index, true)
        val snapshot = menuItems.toList()
        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    menuItemToggleUpdate(
                        turningOn,
                        item,
                        this@DeviceFragment,
                        index,
                        snapshot,
                        menuIssueAct,
                    )
                }
            } finally {
                menuItems.getOrNull(index)?.let { if (it.isLoading) setMenuItemLoading(index, false) }
            }
        }
    }

    private fun applyMenuItemTempValues(item: DeviceVisualLogic.MenuItemModel) {
        if (!item.hasTempValues() || sliderItems.isEmpty() || _binding == null) return
        val values = listOf(item.value1, item.value2, item.value3)
        var changed = false
        values.forEachIndexed { i, v ->
            if (v != null && i < sliderItems.size) {
                changed = true
                var value = DeviceVisualLogic.toIssueTempValue(v, tempUnitAct)
                // The converted value is clamped to the slider's own range.
                sliderItems[i] = sliderItems[i].copy(value = value.coerceIn(sliderItems[i].min, sliderItems[i].max))
            }
        }
        if (changed) {
            (sliderItemViews.firstOrNull() ?: binding.seekbarContainer).post {
                // The posted block can run after the fragment is detached or its view destroyed,
                // so it checks again before touching the views.
                if (!isAdded || _binding == null) return@post
                values.forEachIndexed { i, v ->
                    if (v != null && i < sliderItemViews.size) {
                        sliderItemViews[i].animateToValue(sliderItems[i].value, true)
                    }
                }
            }
        }
    }

    private fun revertMenuItemOptimistic(
        index: Int,
        snapshot: List<DeviceVisualLogic.MenuItemModel>,
        menuItem: DeviceVisualLogic.MenuItemModel
    ) {
        val origItem = snapshot.getOrNull(index)
        val next = menuItems.mapIndexed { i, current ->
            when {
                i == index -> {
                    // If the snapshot has no entry at this index, only the loading flag is cleared
                    // and the current on/state is kept.
                    if (origItem == null) {
                        current.copy(isLoading = false)
                    } else {
                        current.copy(
                            isOn = origItem.isOn,
                            isPagRunning = origItem.isPagRunning,
                            isLoading = false,
                        )
                    }
                }
                // 同一互斥功能组中未在加载的其他项也恢复为快照状态
                origItem != null &&
                    !current.isLoading &&
                    DeviceVisualLogic.MENU_EXCLUSIVE_FIDS.contains(menuItem.fid) &&
                    current.fid == menuItem.fid -> {
                    // Other items with the same fid in an exclusive group go back to their
                    // snapshot state, but only those not loading, so their own pending requests
                    // are left alone.
                    val orig = snapshot.getOrNull(i)
                    if (orig != null) {
                        current.copy(isOn = orig.isOn, isPagRunning = orig.isPagRunning)
                    } else {
                        current
                    }
                }
                else -> current
            }
        }
        applyMenuItemsState(next)
    }

    private fun revertSliderValues(snapshot: List<SliderState>) {
        sliderItems.forEachIndexed { i, current ->
            if (current.isLoading) return@forEachIndexed
            val orig = snapshot.getOrNull(i) ?: return@forEachIndexed
            sliderItems[i] = current.copy(value = orig.value)
            sliderItemViews.getOrNull(i)?.syncValue(orig.value)
        }
    }

    private fun setSliderItemLoading(index: Int, loading: Boolean) {
        val current = sliderItems.getOrNull(index) ?: return
        sliderItems[index] = current.copy(isLoading = loading)
        sliderItemViews.getOrNull(index)?.setLoading(loading)
    }

    private fun onSliderSeekFinished(index: Int, progress: Int) {
        val item = sliderItems.getOrNull(index) ?: return
        if (item.isLoading) return

        val newValue = progress
        val oldValue = item.value
        // The new value is shown before the request finishes, and oldValue is passed along so a
        // failure can restore it.
        sliderItems[index] = item.copy(value = newValue, isLoading = true)
        sliderItemViews.getOrNull(index)?.setLoading(true)
        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    sliderSeekUpdate(this@DeviceFragment, item, newValue, index, oldValue)
                }
            } finally {
                sliderItems.getOrNull(index)?.let {
                    sliderItems[index] = it.copy(isLoading = false)
                    sliderItemViews.getOrNull(index)?.setLoading(false)
                }
            }
        }
    }

    private fun onRowSwitchChanged(index: Int, isOn: Boolean) {
        onSwitchChanged(rowSwitchItems, rowSwitchViews, index, isOn) { v, checked ->
            (v as? DeviceRowSwitchItemView)?.syncChecked(checked)
        }
    }

    private fun onLineSwitchChanged(index: Int, isOn: Boolean) {
        onSwitchChanged(lineSwitchItems, lineSwitchViews, index, isOn) { v, checked ->
            (v as? DeviceLineSwitchItemView)?.syncChecked(checked)
        }
    }

}
