/*
 * Shows a QR code built from the code returned by ApiService.familyQrcode, and refreshes it every
 * 30 seconds while the view exists. onViewCreated wires the cancel button and starts a loop in
 * lifecycleScope. Each pass of that loop calls getQrcodeInfo, which launches its own request
 * coroutine and passes the returned code to setQrcode to draw into ivQrcode. The view binding is
 * shared state that is valid only between onCreateView and onDestroyView, and onDestroyView also
 * cancels the loop. isCanBack must be set before the dialog is created to take effect.
 */
package com.welvonix.app.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.R
import com.welvonix.app.databinding.DialogQrcodeBinding
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.DisplayUtil
import com.welvonix.app.utils.SystemUtil
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScan
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class QrcodeDialog : DialogFragment() {

    private var _binding: DialogQrcodeBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null then.
     */
    private val binding get() = _binding!!

    /**
     * Invoked by the cancel button just before the dialog dismisses; null means nothing extra
     * runs.
     */
    var onCancelClick: (() -> Unit)? = null

    // 用来接收协程的引用
    private var updateJob: Job? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style is read when the dialog is built and the fragment's cancelable flag is applied
        // again when it starts, so both are set on the fragment.
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
        isCancelable = isCanBack
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
        }
        //是否可以返回
        dialog.setCancelable(isCanBack)
        //设置窗口动画
        dialog.window?.setWindowAnimations(R.style.DialogAnimCenter)
        return dialog
    }

    // 是否允许返回键关闭
    var isCanBack = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogQrcodeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * 协程请求数据
     */
    private fun getQrcodeInfo() {
        // 使用 lifecycleScope 确保协程在 Fragment 生命周期内运行
        lifecycleScope.launch {
            // Each call runs as a separate coroutine, so the periodic loop does not wait for this
            // request to finish.
            try {
                // 调用挂起函数获取数据
                val info = ApiService.familyQrcode(requireContext())
                // 数据获取成功，更新 UI
                Log.d("API_SUCCESS", "请求成功：$info")
                // A null code is rendered as an empty string. If building the image fails, the
                // previous image stays and setQrcode warns.
                setQrcode(info.code ?: "")
                // The loader is hidden only after a successful response; after either failure
                // branch it stays visible and the next 30-second tick tries again.
                binding.pbLoading.visibility = View.GONE

            } catch (e: Api.HttpException) {
                // 捕获 HTTP 异常，记录错误码
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")

            } catch (e: Exception) {
                // 捕获其他异常
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    /**
     * 设置二维码的内容
     */
    private fun setQrcode(code: String) {
        // Builds a square bitmap 151 dp per side, converted to pixels by DisplayUtil.dpToPx, with
        // a transparent background and no margin around the code.
        try {
            // 创建二维码生成配置
            val options = HmsBuildBitmapOption.Creator()
                .setBitmapBackgroundColor(Color.TRANSPARENT)
                .setBitmapMargin(0) // 设置边距
                .create()

            // 生成二维码bitmap
            val coloredBitmap = ScanUtil.buildBitmap(
                code,                    // 扫描内容
                HmsScan.QRCODE_SCAN_TYPE, // 扫描类型
                DisplayUtil.dpToPx(151, requireContext()),
                DisplayUtil.dpToPx(151, requireContext()),
                options
            )
            binding.ivQrcode.setImageBitmap(coloredBitmap)
        } catch (_: Exception) {
            SystemUtil.showWarn(requireContext(), "二维码生成失败")
        }
    }

    private fun setupViews() {}

    private fun setupClickListeners() {
        binding.btnCancel.setOnClickListener {
            onCancelClick?.invoke()
            // The callback runs before dismiss, so onCancelClick fires while the dialog is still
            // showing.
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupClickListeners()

        // ✅ 开始定时请求
        startPeriodicUpdate()
    }

    /**
     * 定时执行请求（每30秒）
     */
    private fun startPeriodicUpdate() {
        // The first request fires as soon as the view is created. The 30000 ms delay counts from
        // when getQrcodeInfo launches its request, not from the response, so a slow request can
        // overlap the next one.
        updateJob = lifecycleScope.launch {
            while (isActive) {
                getQrcodeInfo()
                delay(30 * 1000L)
            }
        }
    }

    /**
     * 停止定时任务（例如 Fragment 关闭时）
     */
    private fun stopPeriodicUpdate() {
        // Cancelling stops any further passes; a request already launched runs in its own
        // lifecycleScope coroutine outside updateJob.
        updateJob?.cancel()
        updateJob = null
    }

    /**
     * Both steps follow the view lifecycle, so a recreated view starts a new loop from
     * onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        stopPeriodicUpdate() // ✅ 关闭 Fragment 时停止任务
    }
}
