package com.welvonix.app.ui.home

import android.animation.ValueAnimator
import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.welvonix.app.adapter.DeviceAdapter
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.DeviceVisualLogic
import com.welvonix.app.utils.SystemUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 设备管理：我的设备列表、设备搜索、设备控制
 */


class DeviceFragment : BaseFragment() {

    private var deviceScreen: DeviceScreen = DeviceScreen.LIST
    enum class DeviceScreen { LIST, SEARCH, CONTROL }
    private var _binding: FragmentDeviceBinding? = null

    // 我的设备列表
    private var myDeviceAdapter: DeviceAdapter? = null
    private val myDeviceList = mutableListOf<DeviceEntity>()

    private var currentControlDevice: DeviceEntity? = null
    private var openedControlFromDemo = false

    // 设备状态轮询：仅列表页与非演示的控制页轮询。
    private var pagePollingPaused = false
    private var pagePollJob: Job? = null

    private enum class DeviceIssueResult { SUCCESS, SKIPPED, FAILED }
    private var issueLogAbortSeq: Int = 0

    /**
     * Returns SKIPPED once issueLogAbortSeq has moved past abortSeq, so a newer issue request
     * makes this loop stop without showing a warning. A thrown request counts as "no state yet"
     * and is retried each second until the 60-second limit.
     */
    private suspend fun pollDeviceIssueLog(logId: Any?, abortSeq: Int): DeviceIssueResult {
        val ctx = context ?: return DeviceIssueResult.FAILED
        val startedAt = System.currentTimeMillis()
        while (true) {
            if (abortSeq != issueLogAbortSeq) return DeviceIssueResult.SKIPPED
            val state = try {
                ApiService.logIssueInfo(ctx, mapOf("log_id" to logId), false)
            } catch (e: Throwable) {
                Log.e("DeviceFragment", "logIssueInfo failed", e)
                null
            }
            // Checked again after the request returns, because the sequence may have changed while
            // it was in flight.
            if (abortSeq != issueLogAbortSeq) return DeviceIssueResult.SKIPPED
            if (state != null
                && DeviceVisualLogic.isIssueLogTerminal(state.send_stat, state.receive_stat, state.execute_stat)
            ) {
                val success = DeviceVisualLogic.isIssueLogSuccess(state.execute_stat)
                // The warning needs a live view, but the result is returned either way.
                if (!success && isAdded && _binding != null) {
                    val msg = DeviceVisualLogic.getIssueLogFailMessage(
                        state.send_stat, state.receive_stat, state.execute_stat
                    )
                    SystemUtil.showWarn(ctx, msg)
                }
                return if (success) DeviceIssueResult.SUCCESS else DeviceIssueResult.FAILED
            }

            // 60 秒内未到终态则按超时失败处理
            if (System.currentTimeMillis() - startedAt >= 60_000L) {
                if (isAdded && _binding != null) {
                    // The timeout message comes from the same lookup, called with only
                    // execute_stat set.
                    val timeoutMessage = DeviceVisualLogic.getIssueLogFailMessage(null, null, 5)
                    SystemUtil.showWarn(ctx, timeoutMessage)
                }
                return DeviceIssueResult.FAILED
            }
            delay(1000L)
        }
    }

    private fun syncPagePolling() {
        // Cancels first, so at most one polling job exists whatever screen change called this.
        stopPagePolling()
        if (!isResumed) return

        val targetSn = currentControlDevice?.dev_sn.orEmpty()
        val canPollList = deviceScreen == DeviceScreen.LIST
        // Control pages opened from the demo, or with a blank serial, are never polled.
        val canPollControl = deviceScreen == DeviceScreen.CONTROL
            && targetSn.isNotBlank()
            && !openedControlFromDemo

        if (!canPollList && !canPollControl) return

        pagePollJob = viewLifecycleOwner.lifecycleScope.launch {
            // The body restarts on every resume and is cancelled on every pause of the view
            // lifecycle.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pagePollingBody(this@DeviceFragment)
            }
        }
    }

    private fun stopPagePolling() {
        pagePollJob?.cancel()
        pagePollJob = null
    }

    private var deviceListRequesting = false
    private fun pollDeviceListOnce() {
        // This flag keeps requests from overlapping. It is cleared after both success and failure,
        // because runCatching keeps failures inside the block.
        if (deviceListRequesting || pagePollingPaused || !isResumed) return
        deviceListRequesting = true
        lifecycleScope.launch {
            runCatching {
                ApiService.devList(requireContext())
            }.onSuccess { list ->
                if (isResumed && _binding != null) {
                    myDeviceList.clear()
                    myDeviceList.addAll(list)
                    myDeviceAdapter?.notifyDataSetChanged()
                }
            }.onFailure { e ->
                Log.e("DeviceFragment", "poll devList failed", e)
            }
            deviceListRequesting = false
        }
    }

    private var menuFlexView: com.welvonix.app.components.FlexWrapView? = null
    // 菜单收起 / 展开高度
    private var menuCollapsedHeight = 0
    private var menuExpandedHeight = 0
    private var isMenuExpanded = false
    private var menuHeightAnimator: ValueAnimator? = null

    // 当前状态下的菜单项列表。

    private val menuItems = mutableListOf<DeviceVisualLogic.MenuItemModel>()

    private fun syncMenuExpandUi() {
        val flex = menuFlexView ?: return
        val (_, totalHeightPx) = flex.reloadLayout()
        val totalHeight = totalHeightPx
        // A height of 0 means no usable measurement yet. The last known heights are kept in that
        // case.
        if (totalHeight > 0) {
            // 展开高度不小于收起高度
            menuExpandedHeight = maxOf(menuCollapsedHeight, totalHeight)
            binding.llMore.visibility =
                if (menuItems.size > 4) View.VISIBLE else View.GONE
            applyMenuHeight(animate = false)
        }
    }


    // 切换菜单展开 / 收起，同时旋转 chevron 180° 提示当前状态。
    private fun toggleMenuExpand() {
        // 只有展开高度大于收起高度时才允许展开
        if (menuExpandedHeight <= menuCollapsedHeight) return
        isMenuExpanded = !isMenuExpanded
        applyMenuHeight(animate = true)
        binding.ivMenuMore.animate()
            .rotation(if (isMenuExpanded) 180f else 0f)
            .setDuration(250)
            .setInterpolator(android.view.animation.LinearInterpolator())
            .start()
    }

    // 按目标状态应用 menuContainer 高度。animate=true 时用 ValueAnimator 平滑过渡
    private fun applyMenuHeight(animate: Boolean) {
        val target = if (isMenuExpanded) menuExpandedHeight else menuCollapsedHeight
        // 菜单不多于 4 项时额外加 12dp
        val adjustedTarget = if (menuItems.size <= 4) target + com.welvonix.app.utils.DisplayUtil.dpToPx(12, requireContext()) else target
        // Before the first layout the measured height is 0, so the requested layout height is used
        // instead.
        val current = binding.menuContainer.height.takeIf { it > 0 }
            ?: binding.menuContainer.layoutParams.height
        // Animates only from a known, different height. Any running animator is cancelled first so
        // two animators never write the height at once.
        if (animate && current > 0 && current != adjustedTarget) {
            menuHeightAnimator?.cancel()
            val anim = ValueAnimator.ofInt(current, adjustedTarget).apply {
                duration = 250
                interpolator = android.view.animation.LinearInterpolator()
                addUpdateListener { va ->
                    val h = va.animatedValue as Int
                    binding.menuContainer.layoutParams =
                        binding.menuContainer.layoutParams.apply { height = h }
                    binding.menuContainer.requestLayout()
                }
            }
            menuHeightAnimator = anim
            anim.start()
        } else {
            binding.menuContainer.layoutParams =
                binding.menuContainer.layoutParams.apply { height = adjustedTarget }
            binding.menuContainer.requestLayout()
        }
    }

    // 根据模板+当前值构造滑块列表。
    private fun buildSliderList(info: DeviceInfoEntity, uiTemplate: Int, unitAct: Int): List<SliderState> {
        val defs = DeviceVisualLogic.getSliderDefs(uiTemplate)
        val temps = info.setting_temps ?: emptyMap<String, Any?>()
        // Definitions pair with INFO_TEMP_FIELD_KEYS by index. A missing key or a value that is
        // not an integer falls back to def.value. Only min and max go through toIssueTempValue.
        return defs.mapIndexed { idx, def ->
            val infoValue = DeviceVisualLogic.INFO_TEMP_FIELD_KEYS.getOrNull(idx)
                ?.let { key -> toIntOrNullSafe(temps[key]) }
            SliderState(
                def.label,
                DeviceVisualLogic.toIssueTempValue(def.min, unitAct),
                DeviceVisualLogic.toIssueTempValue(def.max, unitAct),
                infoValue ?: def.value,
                def.fid,
                def.act
            )
        }
    }

}
