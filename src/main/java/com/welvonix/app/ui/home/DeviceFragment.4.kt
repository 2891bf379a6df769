package com.welvonix.app.ui.home

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.components.FlexWrapView
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.itemView.DeviceLineSwitchItemView
import com.welvonix.app.itemView.DeviceMenuItemView
import com.welvonix.app.itemView.DeviceRowSwitchItemView
import com.welvonix.app.itemView.DeviceSeekBarItemView
import com.welvonix.app.itemView.DeviceUnitLineItemView
import com.welvonix.app.utils.DevicePagPlayer
import com.welvonix.app.utils.DeviceVisualLogic
import com.welvonix.app.utils.DisplayUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DeviceFragment : BaseFragment() {

    private var _binding: FragmentDeviceBinding? = null

    // 是否已完成控制区初始化
    private var controlPageInited = false

    // 菜单项状态
    private val menuItems = mutableListOf<DeviceVisualLogic.MenuItemModel>()
    private val menuItemViews = mutableListOf<DeviceMenuItemView>()

    // 滑动条状态
    private val sliderItems = mutableListOf<SliderState>()
    // 滑动条 View（复用，避免每次 patch 都重建）
    private val sliderItemViews = mutableListOf<DeviceSeekBarItemView>()

    // 滑条结构变化签名（标题/fid/act）。仅变化时才重建 View，避免无效更新打断拖动。
    private var cachedSliderIdentitySignature: String? = null

    // 滑杆范围变化签名（min/max/unit）。范围变化时只复用 View 重新 bind，不重建 View，避免拖动中打断。
    private var cachedSliderRangeSignature: String? = null
    // 滑杆交互中收到的同步先记录待同步标记；交互结束后补一次同步
    private var pendingSliderSync = false
    
    // 开关状态
    private val rowSwitchItems = mutableListOf<SwitchState>()
    private val lineSwitchItems = mutableListOf<SwitchState>()
    // 温度单位
    private var tempUnitAct: Int = 0
    // 温度单位提交中
    private var tempUnitLoading = false

    // 开关 View 引用
    private val rowSwitchViews = mutableListOf<DeviceRowSwitchItemView>()
    private val lineSwitchViews = mutableListOf<DeviceLineSwitchItemView>()
    private var unitLineView: DeviceUnitLineItemView? = null

    // 详情弹框 PAG 状态
    private var detailOverlayPagUrl: String = ""
    private var detailOverlayPagRunning = false
    private var playingDetailOverlayPagUrl: String? = null
    private var detailPagJob: Job? = null

    private fun syncMenuActionEnabled() {
        menuItemViews.forEachIndexed { index, view ->
            view.isEnabled = menuItems.getOrNull(index)?.isLoading != true
        }
    }

    private fun syncMenuFromState() {
        if (_binding == null || !controlPageInited) return
        // A changed menu length forces a full re-render. Otherwise each existing view is re-bound
        // in place.
        if (menuItemViews.size != menuItems.size) {
            renderMenuView()
            syncIceMenuPagViews()
        } else {
            menuItems.indices.forEach { index -> bindMenuItemView(index) }
            syncMenuActionEnabled()
            syncIceMenuPagViews()
        }
    }

    /**
     * 用新的菜单数据替换当前状态，并同步菜单视图。
     */
    private fun applyMenuItemsState(nextItems: List<DeviceVisualLogic.MenuItemModel>) {
        menuItems.clear()
        menuItems.addAll(nextItems)
        syncMenuFromState()
    }

    /** 冰点管理菜单（fid == 2）的 PAG 由菜单条目状态控制。 */
    private fun syncIceMenuPagViews() {
        if (!isAdded || menuItems.isEmpty()) return
        menuItems.forEachIndexed { index, item ->
            if (item.fid == 2) {
                // Skip items that have no view at that index.
                val view = menuItemViews.getOrNull(index) ?: return@forEachIndexed
                val pagUrl = DeviceVisualLogic.getMenuActionPagUrl(item)
                if (item.isPagRunning && !pagUrl.isNullOrBlank()) {
                    // Start only if this URL is not already playing, so repeated syncs do not
                    // restart the animation.
                    if (!view.isPagPlaying(pagUrl)) {
                        view.playPag(pagUrl)
                    }
                } else if (view.isPagPlaying()) {
                    view.stopPag()
                    // Re-bind after stopping so the view reflects the item state again.
                    bindMenuItemView(index, view)
                }
            }
        }
    }

    // ---------------- 详情弹框 PAG（overlay） ----------------

    private fun syncDetailOverlayPagView() {
        if (!isAdded || _binding == null) return
        if (!detailOverlayPagRunning || detailOverlayPagUrl.isBlank()) {
            stopDetailOverlayPag()
            return
        }
        // Nothing to do when the same URL is already playing on a visible overlay.
        if (detailOverlayPagUrl == playingDetailOverlayPagUrl && binding.detailPagOverlay.isVisible) return

        // Cancel the earlier play first, so an older job cannot finish after a newer one and
        // overwrite playingDetailOverlayPagUrl with a stale URL.
        detailPagJob?.cancel()
        detailPagJob = lifecycleScope.launch {
            DevicePagPlayer.play(binding.detailPagOverlay, detailOverlayPagUrl)
            // Recorded only after play returns, so a job cancelled before this line leaves the URL
            // unset and the next sync plays again.
            playingDetailOverlayPagUrl = detailOverlayPagUrl
        }
    }

    private fun stopDetailOverlayPag() {
        detailPagJob?.cancel()
        detailPagJob = null
        playingDetailOverlayPagUrl = null
        _binding?.let { DevicePagPlayer.stop(it.detailPagOverlay) }
    }

    private fun isAnySliderInteracting(): Boolean {
        return sliderItemViews.any { it.isInteracting }
    }

    /**
     * 同步滑动条。结构不变时只更新配置或数值，不销毁重建。
     * 交互中只记录 pendingSliderSync，交互结束后再同步。
     */
    private fun syncSeekbarFromState() {
        if (sliderItems.isEmpty()) {
            sliderItemViews.clear()
            binding.seekbarContainer.removeAllViews()
            binding.seekbarContainer.isVisible = false
            pendingSliderSync = false
            // sliderItemViews is now empty, so the next non-empty state always fails the size
            // check and rebuilds.
            cachedSliderIdentitySignature = ""
            cachedSliderRangeSignature = ""
            return
        }

        val identitySignature = sliderIdentitySignature()
        val rangeSignature = sliderRangeSignature()
        // Patch in place only when the view count and every label:fid:act triple are unchanged.
        // Otherwise rebuild from scratch.
        val canPatchInPlace = sliderItemViews.size == sliderItems.size && identitySignature == cachedSliderIdentitySignature

        if (!canPatchInPlace) {
            cachedSliderIdentitySignature = identitySignature
            cachedSliderRangeSignature = rangeSignature
            rebuildSeekbarViews()
            return
        }

        binding.seekbarContainer.isVisible = true
        // Range or unit changes are applied before the interaction check, so they re-bind even
        // during a drag. Only value-only updates are deferred.
        if (rangeSignature != cachedSliderRangeSignature) {
            cachedSliderRangeSignature = rangeSignature
            applySeekbarConfigFromState()
            return
        }

        // While any slider is being dragged, value updates are held back.
        // flushPendingSliderSyncIfNeeded applies them when the drag ends.
        if (isAnySliderInteracting()) {
            pendingSliderSync = true
            return
        }

        pendingSliderSync = false
        syncSeekbarValuesFromItems()
    }

    private fun sliderIdentitySignature(): String {
        // Two items labelled A (fid 1, act 0) and B (fid 2, act 1) give "A:1:0|B:2:1".
        return sliderItems.joinToString("|") { item -> "${item.label}:${item.fid}:${item.act}" }
    }

    private fun sliderRangeSignature(): String {
        val unit = DeviceVisualLogic.getTempUnitSymbol(tempUnitAct)
        // The current temperature unit is part of every entry, so changing tempUnitAct alone
        // changes the signature and re-binds all sliders.
        return sliderItems.joinToString("|") { item -> "${item.min}:${item.max}:$unit" }
    }

    /** 复用已有滑动条 View 重新 bind 范围与单位，不重建 View */
    private fun applySeekbarConfigFromState() {
        val unit = DeviceVisualLogic.getTempUnitSymbol(tempUnitAct)
        sliderItems.forEachIndexed { index, item ->
            sliderItemViews.getOrNull(index)?.bind(
                label = item.label,
                min = item.min,
                max = item.max,
                current = item.value,
                unit = unit,
                onSeekFinished = { value -> onSliderSeekFinished(index, value) },
            )
            sliderItemViews.getOrNull(index)?.isLoading = item.isLoading
        }
    }

    /** 从零重建滑动条 — 仅用于首次加载或滑动条结构变化时 */
    private fun rebuildSeekbarViews() {
        sliderItemViews.clear()
        binding.seekbarContainer.removeAllViews()
        binding.seekbarContainer.isVisible = true
        sliderItems.forEachIndexed { index, item ->
            val view = DeviceSeekBarItemView(requireContext())
            view.bind(
                label = item.label,
                min = item.min,
                max = item.max,
                current = item.value,
                unit = DeviceVisualLogic.getTempUnitSymbol(tempUnitAct),
                onSeekFinished = { value -> onSliderSeekFinished(index, value) },
            )
            view.isLoading = item.isLoading
            // Set only at creation. Re-binds through applySeekbarConfigFromState keep the same
            // view and therefore this callback.
            view.onInteractionChanged = { flushPendingSliderSyncIfNeeded() }
            sliderItemViews.add(view)
            binding.seekbarContainer.addView(view)
            // Dividers go only between sliders, so n sliders add n-1 dividers. Container child
            // indices do not match sliderItemViews indices.
            if (index != sliderItems.lastIndex) {
                binding.seekbarContainer.addView(View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DisplayUtil.dpToPx(0.5f, requireContext()),
                    ).apply {
                        marginStart = DisplayUtil.dpToPx(16, requireContext())
                        marginEnd = DisplayUtil.dpToPx(16, requireContext())
                    }
                    setBackgroundResource(R.color.black10)
                })
            }
        }
    }

    /** 只更新已有滑动条的值，不重建条目 */
    private fun syncSeekbarValuesFromItems() {
        sliderItems.forEachIndexed { index, item ->
            sliderItemViews.getOrNull(index)?.let { view ->
                if (!item.isLoading) {
                    view.syncValue(item.value)
                }
                view.isLoading = item.isLoading
            }
        }
    }

    private fun flushPendingSliderSyncIfNeeded() {
        // Runs on every interaction change of any slider. It flushes only when no slider is still
        // interacting and an update was held back.
        if (isAnySliderInteracting() || !pendingSliderSync) return
        pendingSliderSync = false
        syncSeekbarValuesFromItems()
    }

    /** 渲染开关区域 */
    private fun renderSwitchViews() {
        // Switch views are rebuilt on every render. Toggle callbacks capture each item's list
        // index.
        binding.rowSwitchContainer.removeAllViews()
        binding.lineSwitchContainer.removeAllViews()
        rowSwitchViews.clear()
        lineSwitchViews.clear()

        // 横排开关：两列网格 + 间距
        if (rowSwitchItems.isNotEmpty()) {
            binding.rowSwitchContainer.isVisible = true
            val flexSpacing = DisplayUtil.dpToPx(8, requireContext())
            val flexWrapView = FlexWrapView(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = flexSpacing
                }
                itemsPerRow = 2
                itemSpacingPx = flexSpacing
                lineSpacingPx = flexSpacing
            }
            rowSwitchItems.forEachIndexed { index, item ->
                val view = DeviceRowSwitchItemView(requireContext())
                view.bind(
                    title = item.title,
                    iconRes = R.drawable.icon_light,
                    isOn = item.isOn,
                    isLoading = item.isLoading,
                    onToggle = { checked -> onRowSwitchChanged(index, checked) },
                )
                rowSwitchViews.add(view)
                flexWrapView.addItem(view)
            }
            binding.rowSwitchContainer.addView(flexWrapView)
        } else {
            binding.rowSwitchContainer.isGone = true
        }

        // 独占一行开关，带竖向间距
        binding.lineSwitchContainer.isVisible = true
        lineSwitchItems.forEachIndexed { index, item ->
            val view = DeviceLineSwitchItemView(requireContext())
            view.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = DisplayUtil.dpToPx(8, requireContext())
            }
            view.bind(
                title = item.title,
                isOn = item.isOn,
                isLoading = item.isLoading,
                onToggle = { checked -> onLineSwitchChanged(index, checked) },
            )
            lineSwitchViews.add(view)
            binding.lineSwitchContainer.addView(view)
        }
        // 温度单位行，放在独占一行开关末尾
        val unitView = unitLineView ?: DeviceUnitLineItemView(requireContext())
        unitView.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = DisplayUtil.dpToPx(8, requireContext())
        }
        unitView.bind(
            currentUnit = tempUnitAct,
            isLoading = tempUnitLoading,
            onSelect = { act -> onTempUnitChange(act) },
        )
        binding.lineSwitchContainer.addView(unitView)
        unitLineView = unitView
    }
}
