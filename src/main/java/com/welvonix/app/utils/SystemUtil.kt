/*
 * Shows at most one toast, one loading dialog and one alert or confirm dialog at a time, from any
 * thread, by sending every call through runOnMain so the three held fields are only touched on the
 * main looper. Showing a toast ends any loading. Showing a new loading dialog hides the toast. The
 * loading path can delay its show and auto-hide after a timeout, using runnables on the shared
 * mainHandler, and loadingCancelled stops a delayed show after a hide. Dismiss listeners clear a
 * field only while it still holds their own dialog, so a replacement is kept.
 */
package com.welvonix.app.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.DrawableRes
import com.welvonix.app.R
import com.welvonix.app.dialog.CommonDialog
import com.welvonix.app.dialog.CommonToast
import com.welvonix.app.dialog.LoadingDialog

object SystemUtil {

    /**
     * This handler switches threads and also holds the loading delay and timeout runnables, which
     * removeCallbacks can withdraw.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var toastDialog: CommonToast? = null

    /**
     * On the main looper the block runs at once, so its effect is visible on return. From other
     * threads it is posted, so the caller returns before the dialog exists.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    @JvmOverloads
    fun showSucceed(
        context: Context,
        message: String?,
        time: Long = 1500L,
        dismissListener: (() -> Unit)? = null
    ) {
        showToast(context, message, R.drawable.ic_toast_succeed, time, dismissListener)
    }

    @JvmOverloads
    fun showWarn(
        context: Context,
        message: String?,
        time: Long = 1500L,
        dismissListener: (() -> Unit)? = null
    ) {
        showToast(context, message, R.drawable.ic_toast_warn, time, dismissListener)
    }

    @JvmOverloads
    fun showToast(
        context: Context,
        message: String?,
        @DrawableRes icon: Int = 0,
        time: Long = 1500L,
        dismissListener: (() -> Unit)? = null
    ) {
        runOnMain {
            // This also cancels a loading that is still waiting on its delay, because
            // hideLoadingInternal sets loadingCancelled and removes both timers.
            hideLoadingInternal()
            hideToastInternal()
            toastDialog = CommonToast(context).apply {
                setMessage(message)
                // An icon of 0, the default, means setIcon is never called.
                if (icon != 0) {
                    setIcon(icon)
                }
                setTime(time)
                setOnDismissListener {
                    // A later toast may already stand in the field; only this one's is cleared.
                    if (toastDialog === this@apply) toastDialog = null
                    dismissListener?.invoke()
                }
            }
            toastDialog?.show()
        }
    }

    fun hideToast() = runOnMain { hideToastInternal() }

    private fun hideToastInternal() {
        toastDialog?.cancel()
        toastDialog = null
    }

    private var loadingDialog: LoadingDialog? = null

    private var loadingDelayRunnable: Runnable? = null
    private var loadingTimeoutRunnable: Runnable? = null
    private var loadingCancelled = false

    @JvmOverloads
    fun showLoading(context: Context, message: String? = "加载中", delay: Double = 0.0, timeout: Double = 30.0) = runOnMain {
        // Clears the flag left by an earlier hide so this call's runnable may show.
        loadingCancelled = false

        val alreadyShowing = loadingDialog?.isShowing == true
        // A visible dialog is reused with the new message and a restarted timeout. Any delayed
        // show from an earlier call is dropped.
        if (alreadyShowing) {
            // 禁止重复弹出 loading
            clearLoadingTimers()
            updateShowingLoading(message, timeout)
            return@runOnMain
        }

        // 取消旧定时器
        clearLoadingTimers()

        val runnable = Runnable {
            // A hide between posting and firing sets the flag, so this run does nothing. A dialog
            // that appeared meanwhile is updated rather than stacked.
            if (loadingCancelled) return@Runnable

            if (loadingDialog?.isShowing == true) {
                updateShowingLoading(message, timeout)
            } else {
                createAndShowLoading(context, message, timeout)
            }
        }

        if (delay > 0.0) {
            loadingDelayRunnable = runnable
            mainHandler.postDelayed(runnable, (delay * 1000).toLong())
        } else {
            runnable.run()
        }
    }

    /**
     * 隐藏 Loading
     */
    fun hideLoading() = runOnMain { hideLoadingInternal() }

    private fun hideLoadingInternal() {
        loadingCancelled = true

        clearLoadingTimers()
        dismissLoadingDialog()
    }

    private fun clearLoadingTimers() {
        loadingDelayRunnable?.let { mainHandler.removeCallbacks(it) }
        loadingDelayRunnable = null

        loadingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadingTimeoutRunnable = null
    }

    private fun dismissLoadingDialog() {
        val dialog = loadingDialog ?: return
        // If dismiss throws, cancel is tried. Either way the field is cleared, so the next show
        // builds a new dialog.
        try {
            dialog.dismiss()
        } catch (_: Exception) {
            try {
                dialog.cancel()
            } catch (_: Exception) {}
        } finally {
            loadingDialog = null
        }
    }

    /**
     * Only one timeout is pending at a time. When it fires, it takes the same path as hideLoading.
     */
    private fun scheduleLoadingTimeout(timeout: Double) {
        loadingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadingTimeoutRunnable = null

        if (timeout > 0.0) {
            loadingTimeoutRunnable = Runnable {
                hideLoadingInternal()
            }
            mainHandler.postDelayed(loadingTimeoutRunnable!!, (timeout * 1000).toLong())
        }
    }

    private fun updateShowingLoading(message: String?, timeout: Double) {
        loadingDialog?.setMessage(message)
        scheduleLoadingTimeout(timeout)
    }

    private fun createAndShowLoading(context: Context, message: String?, timeout: Double) {
        // Hides the toast and any leftover dialog before the new one is created.
        hideToastInternal()
        dismissLoadingDialog()

        val dialog = LoadingDialog(context).apply {
            setMessage(message)
            setOnDismissListener {
                // An older dialog dismissed late leaves the current dialog and its timers
                // untouched.
                if (loadingDialog === this@apply) {
                    loadingDialog = null
                    clearLoadingTimers()
                }
            }
        }

        // The field is set before show, so the listener's identity check matches this dialog.
        loadingDialog = dialog
        dialog.show()

        scheduleLoadingTimeout(timeout)
    }

    private var commonDialog: CommonDialog? = null

    /**
     * 单按钮弹窗：按钮“我知道了”
     */
    @JvmOverloads
    fun alert(
        context: Context,
        title: String? = null,
        message: String? = null,
        cancelListener: (() -> Unit)? = null,
        dismissListener: (() -> Unit)? = null
    ) = runOnMain {
        // The old dialog's dismissListener still runs. If it fires after the replacement is
        // stored, its identity check leaves the new dialog in place.
        commonDialog?.dismiss()
        commonDialog = null

        commonDialog = CommonDialog(context).apply {
            setMessage(message)
            if (!CommonUtil.isEmpty(title)) setTitle(title)
            // The button runs cancelListener and then dismisses through the field, which also
            // triggers dismissListener.
            setCancel("我知道了") {
                cancelListener?.invoke()
                commonDialog?.dismiss()
            }
            setOnDismissListener {
                if (commonDialog === this@apply) commonDialog = null
                dismissListener?.invoke()
            }
        }
        commonDialog?.show()
    }

    /**
     * 确认弹窗（固定样式）：标题默认“提示”，确认按钮“确定”，取消按钮“取消”
     */
    @JvmOverloads
    fun confirm(
        context: Context,
        message: String?,
        title: String? = "提示",
        confirmText: String? = "确定",
        cancelText: String? = "取消",
        confirmListener: (() -> Unit)? = null,
        cancelListener: (() -> Unit)? = null,
        dismissListener: (() -> Unit)? = null
    ) = runOnMain {
        commonDialog?.dismiss()
        commonDialog = null

        commonDialog = CommonDialog(context).apply {
            setMessage(message)
            if (!CommonUtil.isEmpty(title)) setTitle(title)
            // When CommonUtil.isEmpty reports the text empty, the default is used. So null or ""
            // still gives "确定" and "取消", and an empty title skips setTitle.
            setConfirm(if (CommonUtil.isEmpty(confirmText)) "确定" else confirmText) {
                confirmListener?.invoke()
                commonDialog?.dismiss()
            }
            setCancel(if (CommonUtil.isEmpty(cancelText)) "取消" else cancelText) {
                cancelListener?.invoke()
                commonDialog?.dismiss()
            }
            setOnDismissListener {
                // Same rule as in alert: only the current dialog clears the field.
                if (commonDialog === this@apply) commonDialog = null
                dismissListener?.invoke()
            }
        }
        commonDialog?.show()
    }
}
