package com.welvonix.app.entity.device

// 扫描蓝牙查的设备
data class BluetoothDeviceEntity(
    val ble_key: String?, // 蓝牙密钥
    val dev_sn: String?, // 设备sn
    val nick_name: String?, // 设备昵称
    val model_name: String?, // 设备型号
    val model_cover: String?, // 设备封面图
    val dev_key: String?, // 设备私钥
    var deviceId: String = ""
)
