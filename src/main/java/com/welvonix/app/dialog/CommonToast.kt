/*
 * Shows a centered custom toast with a text and an optional icon, configured through chained
 * setters and then show(). With a dismiss listener set, show() also posts cancel() after the
 * chosen time in milliseconds. cancel() removes that pending post and notifies the listener.
 */
package com.welvonix.app.dialog

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogToastBinding
import com.welvonix.app.utils.DisplayUtil

/**
 * 全局自定义Toast
 */
class CommonToast(private val context: Context) : Toast(context) {
    private var binding: DialogToastBinding? = null


    private var type = 0
    private var message: String? = ""
    private var icon = 0
    @ShowTime
    private var time: Long = 0
    private var listener: OnDismissListener? = null

    /**
     * Pending auto-cancel posted on the root view; kept so cancel() can remove it.
     */
    private var runnable: Runnable? = null

    init {
        binding = DialogToastBinding.inflate(LayoutInflater.from(context))
    }


    /** toast内显示的文本 */
    fun setMessage(message: String?): CommonToast {
        this.message = message
        return this
    }

    /** 显示的图标 */
    fun setIcon(icon: Int): CommonToast {
        this.icon = icon
        return this
    }

    /** 显示的时长 */
    fun setTime(time: Long): CommonToast {
        this.time = time
        return this
    }

    /** 显示完毕的监听 */
    fun setOnDismissListener(listener: OnDismissListener?): CommonToast {
        this.listener = listener
        return this
    }

    override fun show() {
        if (!message.isNullOrEmpty()) {
            binding!!.tvMessage.text = message
        }
        // SUCCEED and WARN replace any icon given through setIcon.
        when (type) {
            SUCCEED -> setIcon(R.drawable.ic_toast_succeed)
            WARN -> setIcon(R.drawable.ic_toast_warn)
        }
        // With an icon, the box gets a minimum size of 120 by 120 dp and centered text.
        if (icon != 0) {
            binding!!.ivIcon.setImageResource(icon)
            binding!!.ivIcon.visibility = View.VISIBLE
            binding!!.llToast.minimumWidth = DisplayUtil.dp2px(context, 120f)
            binding!!.llToast.minimumHeight = DisplayUtil.dp2px(context, 120f)
            binding!!.tvMessage.gravity = Gravity.CENTER
        }
        view = binding!!.root
        setGravity(Gravity.CENTER, 0, 0)
        // The system length is always LENGTH_LONG; the time value takes effect only when a
        // listener is set, through the posted cancel().
        duration = LENGTH_LONG
        super.show()
        if (null != listener) {
            runnable = Runnable { cancel() }
            binding!!.root.postDelayed(runnable, time)
        }
    }

    override fun cancel() {
        super.cancel()
        if (null != runnable) {
            binding!!.root.removeCallbacks(runnable)
            runnable = null
        }
        // The listener fires on every cancel() call, both the one posted by show() and any made by
        // callers.
        if (null != listener) listener!!.onDismiss()
    }

    companion object {
        /**
         * Durations in milliseconds for setTime.
         */
        const val TIME_SHORT: Long = 1000 // 1秒
        const val TIME_NORMAL: Long = 1500 // 1秒半
        const val TIME_LONG: Long = 2000 // 2秒

        const val NORMAL = 0 // 普通的toast
        const val SUCCEED = 1 // 成功
        const val WARN = 2 // 警告
    }

    fun interface OnDismissListener {
        /**
         * Toast显示完毕
         */
        fun onDismiss()
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class ShowTime

}
