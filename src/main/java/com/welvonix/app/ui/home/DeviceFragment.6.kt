package com.welvonix.app.ui.home

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.welvonix.app.R
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.databinding.FragmentDeviceBinding
import com.welvonix.app.databinding.ItemDeviceWineBinding
import com.welvonix.app.dialog.DeviceSettingDialog
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.entity.device.WineEntity
import com.welvonix.app.itemView.DeviceSeekBarItemView
import com.welvonix.app.utils.DeviceVisualLogic
import com.welvonix.app.utils.DisplayUtil
import com.welvonix.app.utils.SystemUtil
import kotlinx.coroutines.launch

class DeviceFragment : BaseFragment() {
    enum class DeviceScreen {
        LIST,
        SEARCH,
        CONTROL
    }

    private var _binding: FragmentDeviceBinding? = null
    private val myDeviceList = mutableListOf<DeviceEntity>()
    private val sliderItems = mutableListOf<SliderState>()
    private val sliderItemViews = mutableListOf<DeviceSeekBarItemView>()
    private var tempUnitAct = 0
    private var devicePoweredOn = false
    private var deviceNetOnline = false
    private var openedControlFromDemo = false
    private var currentControlDevice: DeviceEntity? = null
    private var currentControlInfo: DeviceInfoEntity? = null
    private var deviceSettingDialog: DeviceSettingDialog? = null
    private val wineList = mutableListOf<WineEntity>()

    internal fun renderWineViews() {
        // Does nothing once the view binding is gone.
        val binding = _binding ?: return
        // Clearing first keeps repeated renders from stacking duplicate wine cards.
        binding.wineContainer.removeAllViews()
        if (wineList.isEmpty()) {
            binding.wineContainer.isVisible = false
            return
        }
        binding.wineContainer.isVisible = true
        val labelColor = ContextCompat.getColor(requireContext(), R.color.wine_label)

        wineList.forEach { wine ->
            val itemBinding = ItemDeviceWineBinding.inflate(layoutInflater, binding.wineContainer, true)
            itemBinding.ivWineImage.clipToOutline = true

            // A null or blank image URL falls back to the bundled placeholder.
            if (wine.image.isNullOrBlank().not()) {
                Glide.with(this).load(wine.image).into(itemBinding.ivWineImage)
            } else {
                itemBinding.ivWineImage.setImageResource(R.mipmap.product1)
            }

            itemBinding.llWineContent.removeAllViews()
            appendWineRow(itemBinding.llWineContent, "品名：", wine.name.orEmpty(), labelColor)
            appendWineRow(itemBinding.llWineContent, "类型：", wine.type.orEmpty(), labelColor)
            appendWineRow(itemBinding.llWineContent, "原产地：", wine.origin.orEmpty(), labelColor)
            appendWineRow(itemBinding.llWineContent, "保质期：", wine.expiry.orEmpty(), labelColor)
            appendWineRow(itemBinding.llWineContent, "饮用温度：", wine.storage_temp.orEmpty(), labelColor)

            val tempValue = wine.storage_temp_value
            if (tempValue != null) {
                itemBinding.llWineActions.visibility = View.VISIBLE
                // The template comes from the device info first, then the device entry, then 0.
                // Only template 22 gets two targets (fid 22, act 1 and 2); every other template
                // gets one target on fid 21, act 1.
                val ui = currentControlInfo?.ui_template ?: currentControlDevice?.ui_template ?: 0
                val isDualTemp = ui == 22
                if (isDualTemp) {
                    itemBinding.tvWineTempLeft.text = "左箱"
                    itemBinding.btnWineTempRight.visibility = View.VISIBLE
                    itemBinding.btnWineTempLeft.setOnClickListener { onWineTempTap(22, 1, tempValue) }
                    itemBinding.btnWineTempRight.setOnClickListener { onWineTempTap(22, 2, tempValue) }
                } else {
                    itemBinding.tvWineTempLeft.text = "冷藏"
                    itemBinding.btnWineTempRight.visibility = View.GONE
                    itemBinding.btnWineTempLeft.setOnClickListener { onWineTempTap(21, 1, tempValue) }
                    itemBinding.btnWineTempRight.setOnClickListener(null)
                }
            } else {
                itemBinding.llWineActions.visibility = View.GONE
                itemBinding.btnWineTempLeft.setOnClickListener(null)
                itemBinding.btnWineTempRight.setOnClickListener(null)
            }

            itemBinding.btnWineClose.setOnClickListener { onWineClose(wine) }
        }
    }

    private fun onWineTempTap(fid: Int, act: Int, value: Int) {
        if (canIssueDeviceCommand().not()) return
        val ui = currentControlInfo?.ui_template ?: currentControlDevice?.ui_template ?: 0
        val def = DeviceVisualLogic.getSliderDefs(ui).firstOrNull { it.fid == fid && it.act == act }
        // The wine value is clamped to the matching slider definition's range before conversion,
        // e.g. 25 with min 5 and max 18 sends 18. With no matching definition the raw value is
        // sent.
        val targetValue = def?.let { value.coerceIn(it.min, it.max) } ?: value
        // Conversion to the issue unit happens after clamping, so the range check always uses the
        // same units as the slider definitions.
        val issueValue = DeviceVisualLogic.toIssueTempValue(targetValue, tempUnitAct)
        val sliderIndex = sliderItems.indexOfFirst { it.fid == fid && it.act == act }
        val slider = sliderItems.getOrNull(sliderIndex)
        // A tap while that slider's command is still pending is dropped, so only one command per
        // slider is in flight.
        if (slider?.isLoading == true) return
        // With no matching slider, the previous value falls back to the value being sent.
        val prevValue = slider?.value ?: issueValue
        if (sliderIndex >= 0) setSliderItemLoading(sliderIndex, true)
        // Info updates stay paused while the command runs; the loading state is cleared either way
        lifecycleScope.launch {
            try {
                runWithInfoUpdatePaused {
                    issueSliderCommand(fid, act, issueValue, prevValue)
                }
            } finally {
                if (sliderIndex >= 0) setSliderItemLoading(sliderIndex, false)
            }
        }
    }

    internal fun applyWineTempValue(fid: Int, act: Int, value: Int) {
        _binding ?: return
        val index = sliderItems.indexOfFirst { it.fid == fid && it.act == act }
        if (index < 0) return
        val old = sliderItems[index]
        // Incoming values are clamped to the slider's own range, e.g. 2 with min 5 becomes 5.
        val normalized = value.coerceIn(old.min, old.max)
        sliderItems[index] = old.copy(value = normalized)
        // The slider state is updated even when its view does not exist yet, so a view built later
        // shows the new value.
        if (index >= sliderItemViews.size) return
        sliderItemViews[index].animateToValue(normalized, true)
    }

    private fun appendWineRow(container: LinearLayout, key: String, value: String, keyColor: Int) {
        // Blank fields add no row, so a missing value never leaves a bare label.
        if (value.isBlank()) return
        val tv = TextView(requireContext()).apply {
            text = buildWineRowText(key, value, keyColor)
            textSize = 12f
            setLineSpacing(0f, 1.1f)
        }
        container.addView(
            tv,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = DisplayUtil.dpToPx(6, requireContext())
            }
        )
    }

    private fun buildWineRowText(key: String, value: String, keyColor: Int): CharSequence {
        val sb = SpannableStringBuilder(key)
        sb.setSpan(ForegroundColorSpan(keyColor), 0, key.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The start is taken before appending, so the style span covers only the value and the
        // colour span covers only the key.
        val start = sb.length
        sb.append(value)
        sb.setSpan(StyleSpan(android.graphics.Typeface.NORMAL), start, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    private fun scrollDetailToBottom() {
        val binding = _binding ?: return
        // Posting delays the scroll until after layout, when the content height is known.
        binding.scrollView3.post {
            getBinding().scrollView3.fullScroll(View.FOCUS_DOWN)
        }
    }

    private fun tapChangeDevice() {
        // Switching does nothing when a non-demo user has zero or one device.
        if (openedControlFromDemo || myDeviceList.size > 1) {
            if (openedControlFromDemo) {
                setDeviceScreen(DeviceScreen.SEARCH)
            } else {
                setDeviceScreen(DeviceScreen.LIST)
            }
        }
    }

    private fun openSetting() {
        if (!deviceNetOnline) return
        // Reopening while the dialog is showing is ignored. The reference is cleared on dismiss so
        // the next open builds a fresh dialog.
        if (deviceSettingDialog?.isShowing == true) return
        val dialog = DeviceSettingDialog(requireContext()).apply {
            bind(devicePoweredOn)
            setOnShutdown {
                toggleDevicePower()
            }
            setOnDismissListener {
                deviceSettingDialog = null
            }
        }
        deviceSettingDialog = dialog
        dialog.show()
    }

    private fun toggleDevicePower() {
        // The target state is fixed at tap time and captured by the confirm callback.
        val targetPower = !devicePoweredOn
        SystemUtil.confirm(
            requireContext(),
            if (targetPower) "确定要开机吗？" else "确定要关机吗？",
            if (targetPower) "开机" else "关机",
            if (targetPower) "确认开机" else "确认关机",
            "取消",
            { lifecycleScope.launch { sendPowerCommand(targetPower) } }
        )
    }

}
