/*
 * Edit page for one device, driven by the dev_sn, model_sn, nick_name and is_delete launch
 * parameters. onCreate reads them before it builds the views. The page offers a rename through an
 * input dialog and a delete through a confirm dialog, and the delete button is shown only when
 * is_delete is 1. Each action sends dev_sn to the server in a lifecycle coroutine. A rename
 * changes the label and the stored nick_name only after the request succeeds, and a delete closes
 * the page once the success message is done.
 */
package com.welvonix.app.ui.device

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityDeviceModifyBinding
import com.welvonix.app.dialog.InputDialog
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.SystemUtil
import kotlinx.coroutines.launch

/**
 * 设备编辑页面
 * 接收设备信息作为参数，允许用户修改设备别名
 */
class DeviceModifyActivity : BaseActivity() {
    
    private val binding by lazy { ActivityDeviceModifyBinding.inflate(layoutInflater) }
    
    private var dev_sn: String = "" // 设备序列号（用于API调用）
    private var model_sn: String = "" // 设备型号序列号（用于显示）
    private var nick_name: String = "" // 设备昵称
    /**
     * Only 1 makes the delete button visible; any other value hides it.
     */
    private var is_delete: Int = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        
        // 获取传入的设备信息
        dev_sn = getStringParam("dev_sn")
        // All four fields must be set before setupViews, which copies them into the views and
        // decides whether the delete button shows.
        model_sn = getStringParam("model_sn")
        nick_name = getStringParam("nick_name")
        is_delete = getIntParam("is_delete")

        // 初始化UI
        setupViews()
    }
    
    /**
     * 初始化视图
     */
    private fun setupViews() {
        // 设置标题显示model_sn
        binding.navBar.setTitle(model_sn)

        // 显示设备信息
        binding.tvId.text = model_sn // 显示型号序列号
        // This initial text is replaced by postRename after a successful rename.
        binding.tvName.text = nick_name // 显示设备昵称
        
        // 设置别名点击事件
        binding.llName.setOnClickListener {
            // Each tap builds a new dialog, so it always starts from the current nick_name.
            showModifyDialog()
        }

        // 设置删除按钮
        binding.btnDelete.visibility = if (is_delete == 1) android.view.View.VISIBLE else android.view.View.GONE

        // 设置删除按钮点击事件
        binding.btnDelete.setOnClickListener {
            showDeleteDialog()
        }
    }
    
    /**
     * 显示修改别名弹窗
     */
    private fun showModifyDialog() {
        val inputDialog = InputDialog(this)
        inputDialog.title = "修改别名"
        inputDialog.tips = "请输入设备别名"
        inputDialog.placeholder = "请输入设备别名"
        // Prefilled with nick_name, which postRename updates, so reopening the dialog after a
        // rename shows the saved name.
        inputDialog.value = nick_name
        inputDialog.confirmText = "修改"
        // The entered text is passed on exactly as typed, with no trimming or empty check here.
        inputDialog.onConfirmClick = { newName ->
            // 调用API修改昵称
            postRename(newName)
        }
        inputDialog.show()
    }
    
    /**
     * 显示删除设备弹窗
     */
    private fun showDeleteDialog() {
        SystemUtil.confirm(
            this,
            "确定要删除当前设备吗?",
            "删除设备",
            "确认删除",
            "暂不删除",
            {
                // 调用删除API
                postDelete()
            }
        )
    }

    /**
     * 修改设备昵称
     */
    private fun postRename(newName: String) {
        // The request key is "nickname", not the "nick_name" used for the launch parameter.
        val params = mapOf("dev_sn" to dev_sn, "nickname" to newName)
        SystemUtil.showLoading(this, "修改中...", 1.0)
        lifecycleScope.launch {
            try {
                val response = ApiService.devRename(this@DeviceModifyActivity, params)
                Log.d("API_SUCCESS", "请求成功：$response")
                // 更新本地显示的昵称
                binding.tvName.text = newName
                // Both the label and the field change only after the request succeeds; after a
                // failure the old name stays in the label and in the dialog.
                nick_name = newName
                SystemUtil.showSucceed(this@DeviceModifyActivity, "修改成功")
            } catch (e: Api.HttpException) {
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }

    /**
     * 删除设备
     */
    private fun postDelete() {
        // A delete sends dev_sn alone.
        val params = mapOf("dev_sn" to dev_sn)
        SystemUtil.showLoading(this, "删除中...", 1.0)
        lifecycleScope.launch {
            try {
                val response = ApiService.devRemove(this@DeviceModifyActivity, params)
                Log.d("API_SUCCESS", "请求成功：$response")
                // finish runs in the success message's callback, so the page closes after the
                // message. The list page's onStart then refetches without this device.
                SystemUtil.showSucceed(this@DeviceModifyActivity, "删除成功") {
                    // 删除成功后返回上一页
                    finish()
                }
            } catch (e: Api.HttpException) {
                // After a failure the page stays open and the error is only logged.
                Log.d("API_ERROR", "请求失败：${e.code} ${e.message}")
            } catch (e: Exception) {
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }
}
