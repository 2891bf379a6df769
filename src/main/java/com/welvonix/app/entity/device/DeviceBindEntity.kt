package com.welvonix.app.entity.device

/*
* 获取设备绑定码
* */
data class DeviceBindEntity(
    val iid: String?
)
