package com.welvonix.app.ui.home

import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.base.BaseFragment
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.entity.device.WineEntity
import com.welvonix.app.entity.file.FileEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.ui.mine.ImagePickerActivity
import com.welvonix.app.utils.DeviceVisualLogic
import com.welvonix.app.utils.SystemUtil
import java.io.File
import kotlinx.coroutines.launch

class DeviceFragment : BaseFragment() {

    private var currentControlDevice: DeviceEntity? = null

    private val myDeviceList: MutableList<DeviceEntity> = mutableListOf()

    private var openedControlFromDemo = false

    private var currentDevSn: String = ""

    private var devicePoweredOn = false
    private var deviceNetOnline = false

    private var currentControlInfo: DeviceInfoEntity? = null

    /**
     * Registered as a property initializer because a fragment must register result launchers
     * before it starts. Only the first returned path is used, and a blank path (cancelled or
     * nothing picked) does nothing.
     */
    private val winePickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        val path = data?.getStringArrayListExtra(ImagePickerActivity.EXTRA_RESULT_PATHS)?.firstOrNull().orEmpty()
        if (path.isNotBlank()) {
            postRecognizeWine(File(path))
        }
    }

    private fun updateTopActionsVisibility() {
        val info = currentControlInfo
        // The live info's template wins over the list entry's, and 0 is used when neither has one.
        val uiTemplate = info?.ui_template ?: currentControlDevice?.ui_template ?: 0
        val isTemperatureControl = uiTemplate == 22
        // The device switcher shows when the screen was opened from the demo or there is more than
        // one device to switch between.
        val hasMultipleDevices = openedControlFromDemo || myDeviceList.size > 1
        val showSetting = isTemperatureControl && deviceNetOnline

        binding.btnCamera.isGone = false
        binding.btnSetting.isGone = !showSetting
        binding.btnAdd.isGone = false
        binding.ivChange.isGone = !hasMultipleDevices
    }

    private fun updateControlHeader() {
        val info = currentControlInfo
        val device = currentControlDevice
        // A device name that is present but blank falls back to the model name.
        val name = info?.nick_name?.let { nick -> if (nick.isBlank()) info.model_name.orEmpty() else nick }
            ?: device?.nick_name?.let { nick -> if (nick.isBlank()) device.model_name.orEmpty() else nick }
            ?: "设备"
        binding.tvControlDeviceName.text = name
        binding.ivChange.isGone = !(openedControlFromDemo || myDeviceList.size > 1)
        updateTopActionsVisibility()
        updateControlHeaderAppearance()
    }

    private fun chooseImage() {
        if (!DeviceVisualLogic.canRecognizeWine(deviceNetOnline, devicePoweredOn)) return
        val sn = currentControlInfo?.dev_sn?.takeIf { it.isNotBlank() } ?: currentDevSn.takeIf { it.isNotBlank() }
        if (sn.isNullOrBlank()) {
            SystemUtil.showWarn(requireContext(), "请先选择设备")
            return
        }
        winePickerLauncher.launch(ImagePickerActivity.createIntent(requireContext(), maxSelect = 1, showCamera = true))
    }

    private fun postRecognizeWine(file: File) {
        // The serial is resolved again here because the selected device may have changed while the
        // picker was open. A blank serial counts as absent.
        val sn = currentControlInfo?.dev_sn?.takeIf { it.isNotBlank() } ?: currentDevSn.takeIf { it.isNotBlank() }
        if (sn.isNullOrBlank()) return
        // Empty or missing files are rejected before any upload starts.
        if (!file.exists() || file.length() <= 0L) {
            SystemUtil.showWarn(requireContext(), "图片无效，请重新选择")
            return
        }
        lifecycleScope.launch {
            try {
                SystemUtil.showLoading(requireContext(), "上传中")

                val res = Api.uploadFile(requireContext(), file, folder = "wine") { cur, total ->
                    Log.d("UPLOAD_PROGRESS", "上传进度：${(cur * 100 / total).toInt()}%")
                }

                // A result that is not a FileEntity ends in the generic failure branch below.
                val imageUrl = (res as FileEntity).file.orEmpty()
                if (imageUrl.isBlank()) {
                    SystemUtil.hideLoading()
                    SystemUtil.showWarn(requireContext(), "上传失败")
                    return@launch
                }

                // This replaces the upload message. Loading is hidden once, at the end or in a
                // catch.
                SystemUtil.showLoading(requireContext(), "识别中")

                val params = mapOf(
                    "dev_sn" to sn,
                    "image"  to imageUrl
                )

                ApiService.wineInfo(requireContext(), params)

                loadWineList(sn)
                scrollDetailToBottom()

                SystemUtil.hideLoading()
                SystemUtil.showSucceed(requireContext(), "识别成功")

            } catch (e: Api.HttpException) {
                SystemUtil.hideLoading()
                Log.e("DeviceFragment", "wine recognize failed", e)
            } catch (e: Exception) {
                SystemUtil.hideLoading()
                SystemUtil.showWarn(requireContext(), "识别失败")
                Log.e("DeviceFragment", "wine recognize failed", e)
            }
        }
    }

    private fun onWineClose(wine: WineEntity) {
        // A missing or zero id leaves nothing to delete, so no dialog is shown.
        val wid = wine.wid ?: 0L
        if (wid == 0L) return
        SystemUtil.confirm(
            context = requireContext(),
            desc = "确定要删除该酒品吗？",
            title = "删除酒品",
            positiveText = "确认删除",
            negativeText = "取消",
            onConfirm = {
                lifecycleScope.launch { wineCloseRequest(wid) }
            }
        )
    }

}
