/*
 * A dialog with one text field, whose title, tips, hint, starting text, confirm label and back-key
 * behaviour come from public properties that onCreate reads once. Set them before the dialog is
 * first shown, because later changes do not reach the views. Confirm passes non-empty text to
 * onConfirmClick and then closes the dialog. Cancel calls onCancelClick and then closes it.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogInputBinding
import com.welvonix.app.utils.CommonUtil

class InputDialog : Dialog {
    private var binding: DialogInputBinding? = null

    // 设置数据
    var title: String? = null
    var tips: String? = null
    var placeholder: String? = null
    var value: String? = null
    var confirmText: String? = null
    /**
     * Defaults to false, so the back key does not close the dialog unless this is set to true
     * before onCreate runs.
     */
    var isCanBack: Boolean = false
    var onCancelClick: (() -> Unit)? = null
    var onConfirmClick: ((String) -> Unit)? = null

    constructor(context: Context) : super(context, R.style.DialogTheme)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 加载布局
        binding = DialogInputBinding.inflate(layoutInflater)
        binding?.root?.let { setContentView(it) }

        // 设置透明背景
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        setCancelable(isCanBack)

        // 初始化数据
        setupViews()
        setupClickListeners()
    }

    private fun setupViews() {
        binding?.apply {
            // 设置标题
            if (!CommonUtil.isEmpty(this@InputDialog.title)) {
                this.title.text = this@InputDialog.title
            }
            if (!CommonUtil.isEmpty(this@InputDialog.tips)) {
                this.tips.text = this@InputDialog.tips
            }
            if(!CommonUtil.isEmpty(placeholder)) {
                etInput.hint = placeholder
            }
            if(!CommonUtil.isEmpty(value)) {
                etInput.setText(value)
            }
            if(!CommonUtil.isEmpty(confirmText)) {
                tvConfirm.text = confirmText
            }
        }
    }


    private fun setupClickListeners() {
        binding?.apply {
            // 确认按钮
            btnConfirm.setOnClickListener {
                val inputValue = binding?.etInput?.text.toString()
                // With empty input the dialog stays open and no callback fires.
                if (inputValue.isEmpty()) return@setOnClickListener
                // The callback runs before dismiss, while the dialog is still showing.
                onConfirmClick?.invoke(inputValue)
                dismiss()
            }

            // 关闭按钮
            btnCancel.setOnClickListener {
                onCancelClick?.invoke()
                dismiss()
            }
        }
    }
}
