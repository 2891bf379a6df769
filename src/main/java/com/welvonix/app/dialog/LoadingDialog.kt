/*
 * A loading dialog with an optional message label, whose back-key behaviour is fixed by isCanBack
 * when onCreate runs. A tap outside never cancels it. When isCanBack is false, the window keeps
 * the screen on until dismiss clears that flag. setMessage works before or after creation.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogLoadingBinding
import com.welvonix.app.utils.CommonUtil

class LoadingDialog : Dialog {

    private var binding: DialogLoadingBinding? = null
    private var message: String? = null
    private var type: Int = 0

    companion object {
        const val ROUND = 0x00
        const val FLOWERS = 0x01
    }

    var isCanBack: Boolean = true

    constructor(context: Context) : super(context, R.style.DialogLoadingTheme)

    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    // 设置提示消息
    fun setMessage(message: String?): LoadingDialog {
        this.message = message
        // Before onCreate the binding is null, so these calls do nothing and onCreate applies the
        // stored message later.
        binding?.tvLabel?.text = message
        binding?.tvLabel?.visibility = if (CommonUtil.isEmpty(message)) View.GONE else View.VISIBLE
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 关键：先初始化binding并设置布局
        binding = DialogLoadingBinding.inflate(layoutInflater)
        binding?.root?.let { setContentView(it) }

        // 设置对话框基础属性
        setCancelable(isCanBack)
        setCanceledOnTouchOutside(false)

        // 设置对话框窗口属性
        window?.apply {
            // 不可取消时保持屏幕常亮
            if (!isCanBack) {
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        // 设置提示文本
        if (CommonUtil.isEmpty(message)) {
            binding?.tvLabel?.visibility = View.GONE
        } else {
            binding?.tvLabel?.text = message
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Uses the same condition as onCreate, so the keep-screen-on flag is cleared only when it
        // was added.
        if (!isCanBack) {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
