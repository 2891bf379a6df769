/*
 * A non-cancellable DialogFragment that shows progress through three setup steps (WiFi
 * provisioning, key check, account binding) plus a final success or failure state. The caller
 * pushes a UiState through updateState. The state is kept and drawn at once if the view exists, or
 * else drawn from onViewCreated. Only the ERROR state shows a close button, which calls
 * onCloseClick and then dismisses. The view binding is valid only between onCreateView and
 * onDestroyView.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogProvisionProgressBinding

class ProvisionProgressDialog : DialogFragment() {

    enum class Status {
        RUNNING,
        SUCCESS,
        ERROR
    }

    data class UiState(
        val status: Status = Status.RUNNING,
        val currentStep: Int = 0,
        val message: String = "",
        val errorMessage: String = "",
    )

    private var _binding: DialogProvisionProgressBinding? = null
    /**
     * Throws if read outside the onCreateView to onDestroyView window, which is why updateState
     * checks _binding before rendering.
     */
    private val binding get() = _binding!!
    /**
     * Only the binding is cleared in onDestroyView, so this latest state is drawn again when the
     * view is recreated.
     */
    private var uiState: UiState = UiState()

    var onCloseClick: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style is read when the dialog is built, and the fragment's own cancelable flag is
        // applied to the dialog again when it starts, so both are set on the fragment first.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
        isCancelable = false
        return super.onCreateDialog(savedInstanceState).apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.setWindowAnimations(R.style.DialogAnimCenter)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _binding = DialogProvisionProgressBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.btnKnow.setOnClickListener {
            onCloseClick?.invoke()
            // Dismissing with state loss allowed also works after the host has saved its instance
            // state.
            dismissAllowingStateLoss()
        }
        render()
    }

    fun updateState(state: UiState) {
        uiState = state
        // 视图未创建时只保存状态，待 onViewCreated 时再渲染
        if (_binding != null) {
            render()
        }
    }

    private fun render() {
        val state = uiState
        // With no view left to consult, the three flags give this mapping: RUNNING shows the
        // spinner, steps and message; SUCCESS shows only the message; ERROR shows the error text
        // and the close button.
        val isRunning = state.status == Status.RUNNING
        val isSuccess = state.status == Status.SUCCESS
        val isError = state.status == Status.ERROR

        binding.tvTitle.text = when {
            isRunning -> "配网中"
            isSuccess -> "绑定成功"
            else -> "配网失败"
        }
        binding.pbLoading.visibility = if (isRunning) View.VISIBLE else View.GONE
        binding.layoutSteps.visibility = if (!isRunning) View.GONE else View.VISIBLE
        binding.tvMessage.visibility = if (isRunning || isSuccess) View.VISIBLE else View.GONE
        binding.tvError.visibility = if (isError) View.VISIBLE else View.GONE
        binding.btnKnow.visibility = if (isError) View.VISIBLE else View.GONE
        binding.tvMessage.text = when {
            isRunning -> state.message.ifBlank { "请保持蓝牙开启，并靠近设备" }
            isSuccess -> "设备已添加到账号" 
            else -> ""
        }
        // Set in every state but visible only in ERROR, and a blank errorMessage falls back to the
        // default hint.
        binding.tvError.text = state.errorMessage.ifBlank { "请稍后重试" }

        val activeColor = requireContext().getColor(R.color.black90)
        val mutedColor = requireContext().getColor(R.color.black40)
        // currentStep counts the finished steps. For example, 2 puts a check mark on steps 1 and 2
        // and leaves step 3 numbered.
        binding.tvStep1.text = if (state.currentStep > 0) "✓ WiFi 配网" else "1. WiFi 配网"
        binding.tvStep2.text = if (state.currentStep > 1) "✓ 密钥校验" else "2. 密钥校验"
        binding.tvStep3.text = if (state.currentStep > 2) "✓ 绑定账号" else "3. 绑定账号"
        // Colours use >= where the check marks use >, so the step in progress is also dark. For
        // example, currentStep 1 darkens steps 1 and 2 and mutes step 3, and step 1 is dark for
        // any value from 0 up.
        binding.tvStep1.setTextColor(if (state.currentStep >= 0) activeColor else mutedColor)
        binding.tvStep2.setTextColor(if (state.currentStep >= 1) activeColor else mutedColor)
        binding.tvStep3.setTextColor(if (state.currentStep >= 2) activeColor else mutedColor)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here releases the destroyed view while the fragment itself may live
        // on.
        _binding = null
    }
}
