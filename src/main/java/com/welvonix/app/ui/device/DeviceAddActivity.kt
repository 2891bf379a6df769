/*
 * Scans for nearby BLE devices, looks up their details on the server, and lets the user pick one,
 * enter Wi-Fi credentials, provision it over BLE and bind it to the account. onCreate starts the
 * radar animation and discovery, asking for permissions first if needed. Each new sighting records
 * deviceId → bleKey and queues the key; queryBluetoothDeviceList sends the queued keys to the
 * server, and mergeDeviceList folds the reply into the adapter's list. Tapping a row stores
 * selectedDevice and opens WifiDialog, whose confirm calls addDevice: it stops discovery, sends
 * the config with a cancel token, then binds with the returned key. The progress dialog and
 * activeProvisionToken are shared by addDevice, the dialog's close button and onDestroy.
 */
package com.welvonix.app.ui.device

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.welvonix.app.adapter.DeviceSearchAdapter
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityDeviceAddBinding
import com.welvonix.app.dialog.ProvisionProgressDialog
import com.welvonix.app.dialog.WifiDialog
import com.welvonix.app.entity.device.BluetoothDeviceEntity
import com.welvonix.app.network.Api
import com.welvonix.app.network.ApiService
import com.welvonix.app.utils.SystemUtil
import com.welvonix.app.utils.TraceUtil
import com.welvonix.app.utils.bluetooth.BleConfigProgress
import com.welvonix.app.utils.bluetooth.BleDiscoveryStartError
import com.welvonix.app.utils.bluetooth.BleDiscoveryUtil
import com.welvonix.app.utils.bluetooth.BleProvisionCancelToken
import com.welvonix.app.utils.bluetooth.BleProvisionCrypto
import com.welvonix.app.utils.bluetooth.BleProvisionProtocol
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Locale

class DeviceAddActivity : BaseActivity() {

    private val tag = "DeviceAddActivity"
    private val binding by lazy { ActivityDeviceAddBinding.inflate(layoutInflater) }
    private var deviceAdapter: DeviceSearchAdapter? = null
    /**
     * Backing list for the adapter. After each change a copy (toList) is submitted, so the adapter
     * always gets a new list instance.
     */
    private val deviceList = mutableListOf<BluetoothDeviceEntity>()
    private var selectedDevice: BluetoothDeviceEntity? = null
    /**
     * Maps a scanned BLE device id to its lowercased bleKey. A device id already present is not
     * queued again unless its server query fails and the entry is removed.
     */
    private val discoveredByDeviceId = mutableMapOf<String, String>()
    /**
     * Keys waiting for the next server query. The linked set keeps arrival order and drops
     * duplicates.
     */
    private val pendingBleKeys = linkedSetOf<String>()
    /**
     * Lowercased keys the server has already returned. Sightings with these keys are skipped even
     * when they arrive under a new device id.
     */
    private val knownBleKeys = linkedSetOf<String>()
    /**
     * Token of the provisioning run in progress. addDevice replaces it, the dialog close button
     * and onDestroy cancel it, and addDevice's finally block clears it.
     */
    private var activeProvisionToken: BleProvisionCancelToken? = null
    /**
     * Created on first use by showProvisionProgress and reused for every later state update.
     */
    private var progressDialog: ProvisionProgressDialog? = null
    private val bleProvisionProtocol by lazy { BleProvisionProtocol(this) }
    private val bleDiscoveryUtil by lazy { BleDiscoveryUtil(this) }
    private var radarAnimationJob: Job? = null

    /**
     * Starts discovery only if every requested permission was granted. Note that all() on an empty
     * result map returns true, so an empty result also starts discovery.
     */
    private val requestPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            // 检查所有权限是否都已授权
            val allGranted = result.all { it.value }
            
            if (allGranted) {
                startDeviceDiscovery()
            } else {
                SystemUtil.showWarn(this, "请先开启蓝牙与定位权限")
            }
        }

    /**
     * setupViews attaches the adapter before discovery starts, so merged results have a list to go
     * into.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setupViews()
        ensureDiscoveryProceed()
    }

    /**
     * The token is cancelled first, so a running provisioning call sees shouldCancel() before the
     * scan stops and the dialog goes away. dismissAllowingStateLoss avoids an error when state has
     * already been saved.
     */
    override fun onDestroy() {
        activeProvisionToken?.cancel()
        bleDiscoveryUtil.stopDiscovery()
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
        radarAnimationJob?.cancel()
        super.onDestroy()
    }

    private fun setupViews() {
        // 启动雷达动画
        startRadarAnimation()
        
        // A tap records the chosen device, which is read later when Wi-Fi is confirmed, and opens
        // the credentials dialog.
        deviceAdapter = DeviceSearchAdapter(deviceList) { item ->
            selectedDevice = item
            traceDeviceAdd(
                event = "tapSetWifi",
                eventType = 2,
                args = mapOf(
                    "ble_key" to item.ble_key,
                    "dev_sn" to item.dev_sn,
                    "deviceId" to item.deviceId,
                    "model_name" to item.model_name,
                    "nick_name" to item.nick_name
                )
            )
            showWiFiDialog()
        }
        binding.deviceList.adapter = deviceAdapter
    }
    private fun showWiFiDialog() {
        val dialog = WifiDialog()
        // Cancelling the Wi-Fi dialog calls ensureDiscoveryProceed, which runs the permission
        // check again and then starts discovery.
        dialog.onCancelClick = {
            traceDeviceAdd(
                event = "cancelSetWifi",
                eventType = 2
            )
            ensureDiscoveryProceed() // 重新开始扫描
        }
        // All three fields are trimmed. The event is traced before validation, so rejected
        // attempts are logged as well.
        dialog.onConfirmClick = setOnConfirmClick@{ data ->
            val ssid = data["name"].orEmpty().trim()
            val password = data["password"].orEmpty().trim()
            val alias = data["alias"].orEmpty().trim()
            val target = selectedDevice
            traceDeviceAdd(
                event = "confirmSetWifi",
                eventType = 2,
                args = mapOf(
                    "deviceId" to target?.deviceId,
                    "dev_sn" to target?.dev_sn,
                    "ble_key" to target?.ble_key,
                    "name" to ssid,
                    "alias" to alias
                )
            )

            // The alias is optional, but an SSID or password that is blank after trimming stops
            // the flow here.
            if (ssid.isBlank() || password.isBlank()) {
                SystemUtil.showWarn(this, "请填写正确的WiFi信息")
                return@setOnConfirmClick
            }

            addDevice(ssid, password, alias)
        }
        dialog.show(supportFragmentManager, "WiFiDialog")
    }

    /**
     * Checks the selected device, its deviceId, ble_key and dev_sn, in that order, and warns on
     * the first one missing. Only then does it start the provisioning coroutine.
     */
    private fun addDevice(ssid: String, password: String, alias: String) {
        val target = selectedDevice
        Log.d(tag, "addDevice() start ssid=$ssid alias=$alias selected=$target")
        if (target == null) {
            SystemUtil.showWarn(this, "请先选择设备")
            return
        }

        val deviceId = target.deviceId
        if (deviceId.isBlank()) {
            SystemUtil.showWarn(this, "未获取到蓝牙设备标识，请重新扫描")
            return
        }

        val bleKey = target.ble_key.orEmpty()
        val devSn = target.dev_sn.orEmpty()
        if (bleKey.isBlank() || devSn.isBlank()) {
            SystemUtil.showWarn(this, "设备信息不完整，请重新扫描")
            return
        }

        // Cancelling any earlier token means only the newest run keeps acting on its results.
        activeProvisionToken?.cancel()
        val cancelToken = BleProvisionCancelToken()
        activeProvisionToken = cancelToken

        // Runs in lifecycleScope, so destroying the page cancels this coroutine.
        lifecycleScope.launch {
            try {
                bleDiscoveryUtil.stopDiscovery()
                Log.d(tag, "addDevice() stop discovery and start provision deviceId=$deviceId")

                showProvisionProgress(ProvisionProgressDialog.Status.RUNNING, 0, "正在连接设备…")

                val serverInfo = "9088&203.0.113.10"
                val configData = BleProvisionCrypto.getConfigData(ssid, password, serverInfo)
                // The shouldCancel lambda is polled inside the protocol call. Progress events map
                // to dialog steps: AllowConfig and Reconnect use step 0, and LinkSuccess uses step
                // 1. ConfigFail and LinkFail switch the dialog to an error, but the returned
                // result is still checked below.
                val configResult = bleProvisionProtocol.sendBleConfigCmd(
                    deviceId = deviceId,
                    configBytes = configData,
                    shouldCancel = { cancelToken.shouldCancel() },
                    onProgress = { progress ->
                        when (progress) {
                            BleConfigProgress.AllowConfig -> {
                                showProvisionProgress(ProvisionProgressDialog.Status.RUNNING, 0, "设备允许配置，正在发送配网数据…")
                            }

                            BleConfigProgress.LinkSuccess -> {
                                showProvisionProgress(ProvisionProgressDialog.Status.RUNNING, 1, "配网成功，准备获取设备密钥…")
                            }

                            BleConfigProgress.Reconnect -> {
                                showProvisionProgress(ProvisionProgressDialog.Status.RUNNING, 0, "设备正在连接路由器…")
                            }

                            BleConfigProgress.ConfigFail -> {
                                showProvisionError("配网失败，请检查 WiFi 名称与密码后重试")
                            }

                            BleConfigProgress.LinkFail -> {
                                showProvisionError("设备联网失败，请重试")
                            }
                        }
                    }
                )

                Log.d(tag, "addDevice() configResult=$configResult")
                // Cancellation is checked before success, so a cancelled run shows no error and no
                // success.
                if (configResult.cancelled || cancelToken.shouldCancel()) {
                    Log.w(tag, "addDevice() cancelled after config")
                    return@launch
                }
                if (!configResult.success) {
                    Log.e(tag, "addDevice() config failed")
                    showProvisionError("配网失败，请检查 WiFi 名称与密码后重试")
                    return@launch
                }
                // The provisioned device is removed so it cannot be picked again, even if binding
                // later fails.
                deviceList.remove(target)
                deviceAdapter?.submitList(deviceList.toList())
                val devKey = configResult.key
                Log.d(tag, "addDevice() devKey received=${!devKey.isNullOrBlank()}")
                // Steps run in the order 0 connect, 1 key, 2 bind, 3 done. Binding only happens
                // once the device has returned a non-blank key.
                if (!devKey.isNullOrBlank()) {
                    showProvisionProgress(ProvisionProgressDialog.Status.RUNNING, 2, "正在绑定到账号…")
                    val params = mutableMapOf<String, Any>(
                        "ble_key" to bleKey,
                        "dev_sn" to devSn,
                        "dev_key" to devKey
                    )
                    if (alias.isNotBlank()) {
                        params["nick_name"] = alias
                    }
                    Log.d(tag, "addDevice() devBind params=${params.keys}")
                    // showErrorToast is false so that errors reach the catch blocks below and are
                    // shown inside the progress dialog.
                    ApiService.devBind(this@DeviceAddActivity, params, showErrorToast = false)
                    Log.d(tag, "addDevice() devBind success")
                    showProvisionProgress(ProvisionProgressDialog.Status.SUCCESS, 3)
                    // The 1.2 s pause keeps the success state visible before the page closes.
                    delay(1200)
                    finish()
                } else {
                    showProvisionError("设备响应超时或格式异常，请重试")
                    ensureDiscoveryProceed()
                }
            } catch (e: CancellationException) {
                // The page is being destroyed: nothing to report on it.
                throw e
            } catch (e: Api.HttpException) {
                Log.e(tag, "addDevice() Api.HttpException code=${e.code} msg=${e.message}", e)
                // Shows the server's own message when there is one, and falls back to a generic
                // text otherwise.
                showProvisionError(e.message ?: "绑定失败，请稍后重试")
            } catch (e: Exception) {
                // CancellationException is also an Exception. The earlier catch rethrows it, so
                // this generic handler never swallows a coroutine cancellation.
                Log.e(tag, "addDevice() exception", e)
                showProvisionError("添加失败，请稍后重试")
            } finally {
                // Runs on every outcome. Discovery restarts after errors and a cancelled run, but
                // not once finish() has been called or the page is destroyed.
                activeProvisionToken = null
                // isFinishing is true after the success path calls finish(). isActive is false
                // when the coroutine was cancelled by onDestroy.
                if (!isFinishing && isActive) {
                    Log.d(tag, "addDevice() finally restart discovery")
                    ensureDiscoveryProceed()
                }
            }
        }
    }

    private suspend fun requestDeviceKey(deviceId: String, cancelToken: BleProvisionCancelToken): String? {
        showProvisionProgress(ProvisionProgressDialog.Status.RUNNING, 1, "正在获取设备密钥…")
        delay(3000)
        for (attempt in 1..6) {
            if (cancelToken.shouldCancel()) {
                return null
            }
            val attemptMessage = if (attempt > 1) "正在获取设备密钥…（尝试 $attempt）" else "正在获取设备密钥…"
            showProvisionProgress(ProvisionProgressDialog.Status.RUNNING, 1, attemptMessage)
            val command = "55 01 ${attempt.toString(16).padStart(2, '0').uppercase(Locale.US)} 71 00 01 00 45 8D"
            Log.d(tag, "requestDeviceKey() attempt=$attempt command=$command")
            val result = bleProvisionProtocol.sendBleMessageCmd(
                deviceId = deviceId,
                commandHex = command,
                shouldCancel = { cancelToken.shouldCancel() }
            )
            Log.d(tag, "requestDeviceKey() attempt=$attempt result=$result")
            if (result.cancelled || cancelToken.shouldCancel()) {
                return null
            }
            if (result.success) {
                val valueHex = result.valueHex
                if (!valueHex.isNullOrBlank()) {
                    return parseDevKeyFromDeviceResponse(valueHex)
                }
            }
            delay(3000)
        }
        Log.e(tag, "requestDeviceKey() exhausted attempts")
        return null
    }

    private fun parseDevKeyFromDeviceResponse(responseHex: String): String? {
        return BleProvisionCrypto.parseDeviceKeyFromResponse(responseHex)
    }

    private fun ensureDiscoveryProceed() {
        // Starts discovery right away when permissions are held. Otherwise the launcher's callback
        // starts it after all permissions are granted.
        if (hasAllPermissions()) {
            startDeviceDiscovery()
        } else {
            requestPermissionsLauncher.launch(bleDiscoveryUtil.requiredPermissions().toTypedArray())
        }
    }

    private fun hasAllPermissions(): Boolean {
        return bleDiscoveryUtil.hasAllPermissions()
    }

    private fun startDeviceDiscovery() {
        Log.d(tag, "startDeviceDiscovery()")
        // The callback lowercases the key and ignores a sighting whose device id or key has been
        // seen before. Each new sighting triggers a query, and any keys queued before that query
        // runs go out in the same batch. startDiscovery returns null when the scan started, and
        // that case is the only one traced.
        when (bleDiscoveryUtil.startDiscovery("HCK2") { device ->
            val bleKey = device.bleKey.lowercase(Locale.ROOT)
            if (!discoveredByDeviceId.containsKey(device.deviceId) && !knownBleKeys.contains(bleKey)) {
                discoveredByDeviceId[device.deviceId] = bleKey
                pendingBleKeys.add(bleKey)
                Log.d(tag, "Discovered: $device")
                queryBluetoothDeviceList()
            }
        }) {
            BleDiscoveryStartError.BLUETOOTH_OFF -> SystemUtil.showWarn(this, "请先打开蓝牙")
            BleDiscoveryStartError.START_FAILED -> SystemUtil.showWarn(this, "蓝牙扫描启动失败")
            null -> traceDeviceAdd(
                event = "startBluetoothDiscovery",
                eventType = 3
            )
        }
    }

    // 查询蓝牙设备列表。
    private fun queryBluetoothDeviceList() {
        // The keys are copied and the queue cleared before the request starts, so keys that arrive
        // during the request go into the next query.
        if (pendingBleKeys.isEmpty()) {
            return
        }
        val bleKeys = pendingBleKeys.toList()
        pendingBleKeys.clear()
        Log.d(tag, "queryBluetoothDeviceList() bleKeys=$bleKeys")
        lifecycleScope.launch {
            try {
                val list = ApiService.devBluetoothList(this@DeviceAddActivity, mapOf("ble_keys" to bleKeys))
                Log.d(tag, "queryBluetoothDeviceList() response size=${list.size} data=$list")
                // Server entries get their deviceId by reverse lookup on the scan map. Entries
                // with no matching scanned device get an empty id and are dropped by the filter,
                // as are entries without a ble_key.
                val mapped = list
                    .map { it.copy(deviceId = findDeviceIdByBleKey(it.ble_key.orEmpty())) }
                    .filter { it.ble_key.orEmpty().isNotBlank() && it.deviceId.isNotBlank() }
                Log.d(tag, "queryBluetoothDeviceList() mapped size=${mapped.size} data=$mapped")
                mergeDeviceList(mapped)
            } catch (e: Exception) {
                Log.e(tag, "queryBluetoothDeviceList() failed", e)
                // Unmark these devices so their next sighting queries them again.
                discoveredByDeviceId.values.removeAll(bleKeys.toSet())
            }
        }
    }

    //合并蓝牙设备列表。
    private fun mergeDeviceList(newDevices: List<BluetoothDeviceEntity>) {
        // Entries are keyed by lowercased ble_key. Existing entries go in first; a new entry with
        // the same key replaces the old one in its original position, because a linked map keeps
        // insertion order on overwrite. For example, [a, b] merged with [b′, c] gives [a, b′, c].
        if (newDevices.isEmpty()) {
            return
        }

        val merged = linkedMapOf<String, BluetoothDeviceEntity>()
        deviceList.forEach { device ->
            merged[device.ble_key.orEmpty().lowercase(Locale.ROOT)] = device
        }
        newDevices.forEach { device ->
            val key = device.ble_key.orEmpty().lowercase(Locale.ROOT)
            merged[key] = device
            knownBleKeys.add(device.ble_key.orEmpty().lowercase(Locale.ROOT))
        }

        deviceList.clear()
        deviceList.addAll(merged.values)
        Log.d(tag, "mergeDeviceList() merged size=${deviceList.size} data=$deviceList")
        deviceAdapter?.submitList(deviceList.toList())
    }

    //根据蓝牙标识查找设备标识。
    private fun findDeviceIdByBleKey(bleKey: String): String {
        // Linear scan of the map that returns the first device id whose key matches, or "" if none
        // does.
        val normalizedBleKey = bleKey.lowercase(Locale.ROOT)
        return discoveredByDeviceId.entries.firstOrNull { (_, value) ->
            value.lowercase(Locale.ROOT) == normalizedBleKey
        }?.key.orEmpty()
    }

    // 显示配网进度，处理重复弹窗并分发到 Fragment 更新状态。
    private fun showProvisionProgress(
        status: ProvisionProgressDialog.Status,
        currentStep: Int,
        message: String = "",
        error: String = ""
    ) {
        // The dialog is created only when none is stored. It is stored before show() is called, so
        // later calls update the same instance, and it is not shown if the page is already
        // finishing.
        val dialog = progressDialog ?: ProvisionProgressDialog().apply {
            // Closing the dialog cancels any provisioning run and closes the whole page, not just
            // the dialog.
            onCloseClick = {
                activeProvisionToken?.cancel()
                progressDialog = null
                if (!isFinishing) {
                    finish()
                }
            }
            progressDialog = this
            if (!isAdded && !isFinishing) {
                show(supportFragmentManager, "ProvisionProgressDialog")
            }
        }
        // Each call replaces the whole state, so the defaults for message and error clear any text
        // from the previous update.
        dialog.updateState(
            ProvisionProgressDialog.UiState(
                status = status,
                currentStep = currentStep,
                message = message,
                errorMessage = error
            )
        )
    }

    private fun showProvisionError(message: String) {
        // Every error is traced with its message before the dialog switches to the error state at
        // step 0.
        traceDeviceAdd(
            event = "setWifiError",
            eventType = 3,
            args = mapOf("message" to message)
        )
        showProvisionProgress(ProvisionProgressDialog.Status.ERROR, 0, error = message)
    }


    //设备接入页埋点。
    private fun traceDeviceAdd(event: String, eventType: Int, args: Map<String, Any?>? = null) {
        // Each event carries the page route, pageTraceId, a millisecond timestamp and the event
        // type. "args" is added only when given.
        val traceEvent = mutableMapOf<String, Any>(
            "page" to getRoutePath(),
            "button" to pageTraceId,
            "event_name" to event,
            "time" to System.currentTimeMillis(),
            "event_type" to eventType
        )
        args?.let { traceEvent["args"] = it }
        TraceUtil.sendTraceData(
            this@DeviceAddActivity,
            traceEvent
        )
    }

    /**
     * 启动雷达扫描动画
     */
    private fun startRadarAnimation() {
        // The delays add up, so in each cycle the rings start at 0, 600 and 1800 ms. After another
        // 600 ms the next cycle begins, every 2400 ms, which is shorter than the 3000 ms
        // animation.
        val rings = listOf(binding.ring1, binding.ring2, binding.ring3)
        val delayBetweenRings = 600L // 每个环之间的延迟时间（毫秒）
        radarAnimationJob?.cancel()
        radarAnimationJob = lifecycleScope.launch {
            while (isActive) {
                // 依次播放每个环的动画
                rings.forEachIndexed { index, ring ->
                    delay(index * delayBetweenRings)
                    playRadarAnimation(ring)
                }
                delay(600L)
            }
        }
    }
    
    /**
     * 播放单个环的雷达动画
     */
    private fun playRadarAnimation(ring: View) {
        // 重置初始状态
        ring.scaleX = 1f
        ring.scaleY = 1f
        ring.alpha = 1f
        
        // 创建动画集合
        val scaleXAnimator = ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.5f, 4f)
        // Each ring grows from half size to four times size, an eightfold change, while fading
        // from opaque to invisible.
        val scaleYAnimator = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.5f, 4f)
        val alphaAnimator = ObjectAnimator.ofFloat(ring, View.ALPHA, 1f, 0f)
        
        // 设置动画参数
        val animatorSet = AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator)
            // Duration and interpolator are set on the set, so they apply to all three animators
            // at once.
            duration = 3000L // 3秒
            interpolator = LinearInterpolator() // 线性插值器，保持匀速
        }
        
        animatorSet.start()
    }


}
