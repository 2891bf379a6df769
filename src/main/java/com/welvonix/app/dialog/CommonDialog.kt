/*
 * Builds a confirm/cancel alert from values collected through chained setters, which must be
 * called before the dialog is first shown because onCreate applies them once. An empty title or
 * message hides that view. hideCancel removes the cancel button and clears the confirm button's
 * end margin, and an empty confirm text hides the confirm button and relabels cancel. Both buttons
 * ignore taps while the inline loading layer is on.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogCommonBinding
import com.welvonix.app.utils.CommonUtil

/**
 * 通用对话框
 */
class CommonDialog : Dialog {

    constructor(context: Context) : super(context, R.style.DialogNoParentTheme)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    private var binding: DialogCommonBinding? = null
    private var sTitle: String? = null // 标题
    private var sMessage: String? = null // 消息体

    /**
     * 0 means unset, so onCreate keeps the layout's color; a color whose int value is 0 cannot be
     * applied.
     */
    private var iConfirmColor = 0 // 确定按钮文字的颜色
    private var sConfirm: String? = null
    private var onConfirmClick: (() -> Unit)? = null // 确定

    private var showCancel: Boolean = true
    private var sCancel: String? = null
    private var onCancelClick: (() -> Unit)? = null // 取消

    /**
     * Read only in onCreate and passed to setCancelable, so it must be set before the first show.
     */
    var isCanBack: Boolean = true
    private var isLoading: Boolean = false

    /** 设置标题 */
    fun setTitle(sTitle: String?): CommonDialog {
        this.sTitle = sTitle
        return this
    }

    /** 设置文本 */
    fun setMessage(sMessage: String?): CommonDialog {
        this.sMessage = sMessage
        return this
    }

    /** 设置确定按钮文字及点击回调 */
    fun setConfirm(sConfirm: String?, onClick: (() -> Unit)? = null): CommonDialog {
        this.sConfirm = sConfirm
        this.onConfirmClick = onClick
        return this
    }

    /** 设置确定按钮字体色 */
    fun setConfirmColor(iConfirmColor: Int): CommonDialog {
        this.iConfirmColor = iConfirmColor
        return this
    }

    /** 设置取消按钮文字及点击回调 */
    fun setCancel(sCancel: String?, onClick: (() -> Unit)? = null): CommonDialog {
        this.sCancel = sCancel
        this.onCancelClick = onClick
        return this
    }

    /** 隐藏取消按钮 */
    fun hideCancel(): CommonDialog {
        this.showCancel = false
        return this
    }

    /** 是否显示弹窗内联的加载层 */
    fun setLoading(loading: Boolean) {
        this.isLoading = loading
        checkNotNull(binding) { "运行错误" }
        binding?.llLoading?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    // ============================================================ 生命周期
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogCommonBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        setCancelable(isCanBack)
        // 标题
        if (!CommonUtil.isEmpty(sTitle)) {
            binding!!.title.text = sTitle
        } else {
            binding!!.title.visibility = View.GONE
        }
        // 消息体
        if (!CommonUtil.isEmpty(sMessage)) {
            binding!!.message.text = sMessage
        } else {
            binding!!.message.visibility = View.GONE
        }
        // 取消按钮
        if (!showCancel) {
            binding!!.btnCancel.visibility = View.GONE
            // 隐藏取消按钮，则确定按钮居中，需要修改确定按钮的右间距
            (binding!!.btnConfirm.layoutParams as? LinearLayout.LayoutParams)?.apply {
                marginEnd = 0
                binding!!.btnConfirm.layoutParams = this
            }
        } else if (!CommonUtil.isEmpty(sCancel)) {
            binding!!.tvCancel.text = sCancel
        }
        // 确定按钮
        if (!CommonUtil.isEmpty(sConfirm)) {
            binding!!.tvConfirm.text = sConfirm
        } else {
            binding!!.btnConfirm.visibility = View.GONE
            binding!!.tvCancel.text = "我知道了"
        }
        // 字体色
        if (iConfirmColor != 0) {
            binding!!.tvConfirm.setTextColor(iConfirmColor)
        }
        // 点击事件
        binding!!.btnConfirm.setOnClickListener {
            if (isLoading) return@setOnClickListener
            // invoke() returns non-null Unit, so the elvis branch dismisses only when no callback
            // was set; a supplied callback must dismiss the dialog itself if it should close.
            onConfirmClick?.invoke() ?: dismiss()
        }
        binding!!.btnCancel.setOnClickListener {
            if (isLoading) return@setOnClickListener
            onCancelClick?.invoke() ?: dismiss()
        }
    }

}
