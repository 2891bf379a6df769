package com.welvonix.app.utils.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * BLE 设备发现（添加设备页扫描候选设备）。
 *
 * <p>Devices are named and addressed the way BleProvisionProtocol identifies its target: the name
 * comes from resolveScanDeviceName (advertised name, else device name) and deviceId is the scanned
 * address, which sendBleConfigCmd/sendBleMessageCmd later connect to. bleKey is the part of the
 * name after the prefix. Each device id is reported once per startDiscovery.</p>
 */
class BleDiscoveryUtil(
    /** 所属页面，用于权限检查与获取蓝牙服务。 */
    private val activity: Activity
) {
    /** 日志标签。 */
    private val tag = "BleDiscoveryUtil"

    /** 复用协议类的扫描名解析。 */
    private val protocol by lazy { BleProvisionProtocol(activity) }

    /** 当前扫描器与回调，未扫描时为 null。 */
    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null

    /** 本次扫描已上报的设备 id。 */
    private val reportedDeviceIds = mutableSetOf<String>()

    /**
     * 扫描所需的运行时权限。
     *
     * Scan results are used without neverForLocation, so fine location is needed on every API
     * level; API 31+ also needs the scan and connect permissions.
     */
    fun requiredPermissions(): List<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /** 是否已获得全部所需权限。 */
    fun hasAllPermissions(): Boolean {
        return requiredPermissions().all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 开始扫描名称以 prefix 开头的设备。
     *
     * A scan already running is stopped first. onDeviceFound runs on the scan callback thread
     * (the main thread).
     *
     * @return null when scanning started, otherwise the reason it did not.
     */
    @SuppressLint("MissingPermission")
    fun startDiscovery(prefix: String, onDeviceFound: (BleDiscoveredDevice) -> Unit): BleDiscoveryStartError? {
        stopDiscovery()
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        if (adapter == null || !adapter.isEnabled) {
            Log.w(tag, "startDiscovery() bluetooth unavailable")
            return BleDiscoveryStartError.BLUETOOTH_OFF
        }
        val leScanner = adapter.bluetoothLeScanner ?: run {
            Log.w(tag, "startDiscovery() scanner unavailable")
            return BleDiscoveryStartError.START_FAILED
        }
        reportedDeviceIds.clear()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results of a scan that has since been stopped or replaced are dropped.
                if (scanCallback !== this) return
                val deviceId = result.device?.address ?: return
                val deviceName = protocol.resolveScanDeviceName(result)
                if (!deviceName.startsWith(prefix)) return
                val bleKey = deviceName.substring(prefix.length)
                if (bleKey.isBlank() || !reportedDeviceIds.add(deviceId)) return
                onDeviceFound(BleDiscoveredDevice(deviceId = deviceId, bleKey = bleKey, deviceName = deviceName))
            }

            override fun onScanFailed(errorCode: Int) {
                Log.e(tag, "startDiscovery() onScanFailed code=$errorCode")
                if (scanCallback === this) {
                    scanCallback = null
                    scanner = null
                }
            }
        }
        return try {
            // The callback is stored before startScan, so a result delivered at once is accepted.
            scanner = leScanner
            scanCallback = callback
            leScanner.startScan(callback)
            Log.d(tag, "startDiscovery() started prefix=$prefix")
            null
        } catch (e: Exception) {
            // For example a SecurityException when a permission was revoked.
            Log.e(tag, "startDiscovery() startScan failed", e)
            scanner = null
            scanCallback = null
            BleDiscoveryStartError.START_FAILED
        }
    }

    /** 停止扫描，未在扫描时无操作。 */
    @SuppressLint("MissingPermission")
    fun stopDiscovery() {
        val callback = scanCallback ?: return
        val leScanner = scanner
        scanCallback = null
        scanner = null
        // Errors from stopScan are ignored because the scan is ending either way.
        runCatching { leScanner?.stopScan(callback) }
            .onFailure { Log.w(tag, "stopDiscovery() stopScan failed", it) }
    }
}
