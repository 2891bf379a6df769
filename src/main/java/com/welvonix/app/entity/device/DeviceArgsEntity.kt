package com.welvonix.app.entity.device

// 设备参数
data class DeviceArgsEntity(
    val aid: Int?, // 参数id
    val name: String?, // 标题
    val value: Int?, // 值
    val unit: String?, // 单位
    val min: Int?, // 最小值
    val max: Int?// 最大值
)
