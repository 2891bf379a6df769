/*
 * Shows a bottom sheet, full width over a 0.6 dim, with a single shutdown row; tapping that row or
 * the area outside closes the sheet. bind() sets the row's label from the device power state and
 * needs the binding created in onCreate.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogDeviceSettingBinding

/**
 * 设备设置的底部弹窗
 */
class DeviceSettingDialog : Dialog {

    constructor(context: Context) : super(context, R.style.DialogSheetTheme)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    private var _binding: DialogDeviceSettingBinding? = null
    private val binding: DialogDeviceSettingBinding get() = _binding!!

    var onShutdown: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = DialogDeviceSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.apply {
            attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                gravity = Gravity.BOTTOM
            }
            // Assigning the modified attributes back makes the window apply the new width and
            // gravity.
            attributes = attributes
            setDimAmount(0.6f)
        }
        setCanceledOnTouchOutside(true)

        binding.itemShutdown.setOnClickListener {
            // The sheet closes before onShutdown runs.
            dismiss()
            onShutdown?.invoke()
        }
    }

    /**
     * If called before onCreate or after dismiss, the !! getter throws NullPointerException.
     */
    fun bind(devicePoweredOn: Boolean) {
        binding.tvPowerLabel.text = if (devicePoweredOn) "关机" else "开机"
    }

    override fun dismiss() {
        super.dismiss()
        _binding = null
    }
}
