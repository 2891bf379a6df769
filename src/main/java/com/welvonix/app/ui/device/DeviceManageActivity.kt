/*
 * Shows the current user's devices from the server and lets the user open an edit page for one
 * device or an add page. onCreate wires the adapter once to the deviceList field. onStart then
 * refetches on every show. The fetch empties that same list and refills it, notifies the adapter
 * and switches between the list and the empty view. The adapter is given this list instance, so
 * its contents must be changed in place rather than replaced.
 */
package com.welvonix.app.ui.device

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.adapter.DeviceManageAdapter
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityDeviceManageBinding
import com.welvonix.app.entity.device.DeviceEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.router.Router
import kotlinx.coroutines.launch

/**
 * 设备管理页面
 * 显示设备列表，支持添加设备和查看设备详情
 */
class DeviceManageActivity : BaseActivity() {

    /**
     * Lazy, so the layout is inflated on first access, which is the setContentView call in
     * onCreate.
     */
    private val binding by lazy { ActivityDeviceManageBinding.inflate(layoutInflater) }
    
    // 设备列表
    private val deviceList = mutableListOf<DeviceEntity>()
    
    // 适配器
    private var deviceManageAdapter: DeviceManageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViews()
    }
    
    /**
     * onStart runs again when a pushed page such as the edit or add page is closed, so changes
     * made there appear on return.
     */
    override fun onStart() {
        super.onStart()
        // 每次页面显示时刷新数据
        getDeviceList()
    }
    
    /**
     * 初始化视图
     */
    private fun setupViews() {
        // 设置设备列表
        deviceManageAdapter = DeviceManageAdapter(deviceList) { device ->
            // 跳转到设备编辑页面，传递设备信息
            Router.getInstance().build(this)
                .push("/pages/device/modify/index", hashMapOf(
                    "dev_sn" to (device.dev_sn ?: ""),
                    "model_sn" to (device.model_sn ?: ""),
                    "nick_name" to (device.nick_name?.ifEmpty { device.model_name ?: "" } ?: device.model_name ?: ""),
                    "is_delete" to (device.is_delete ?: 0)
                ))
        }
        
        // In the click callback above, nick_name falls back to model_name when it is null or
        // empty, e.g. nick_name "" with model_name "X1" sends "X1", and a null is_delete is sent
        // as 0.
        binding.deviceList.adapter = deviceManageAdapter
        
        // 添加设备按钮点击
        binding.btnAdd.setOnClickListener {
            Router.getInstance().build(this)
                .push("/pages/device/add/index")
        }
    }
    
    
    /**
     * 获取设备列表
     */
    private fun getDeviceList() {
        // The coroutine belongs to the activity's lifecycle and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            // On any failure the old list and view visibility are left as they were, and the error
            // is only logged.
            try {
                val deviceDataList = ApiService.devList(this@DeviceManageActivity)
                Log.d("API_SUCCESS", "请求成功: $deviceDataList")
                
                // 更新设备列表
                deviceList.clear()
                // Filled in place because the adapter holds this exact list object, then notified
                // in the next step.
                deviceList.addAll(deviceDataList)
                
                // 刷新列表
                deviceManageAdapter?.notifyDataSetChanged()
                
                // 控制空状态显示
                if (deviceList.isEmpty()) {
                    // An empty result hides the list and shows the empty view.
                    binding.deviceList.visibility = View.GONE
                    binding.emptyView.visibility = View.VISIBLE
                } else {
                    binding.deviceList.visibility = View.VISIBLE
                    binding.emptyView.visibility = View.GONE
                }
                
            } catch (e: Api.HttpException) {
                // API错误
                Log.d("API_ERROR", "请求失败: ${e.code} ${e.message}")
            } catch (e: Exception) {
                // 其他错误
                Log.e("API_ERROR", "请求失败", e)
            }
        }
    }
}
