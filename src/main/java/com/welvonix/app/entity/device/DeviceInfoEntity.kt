package com.welvonix.app.entity.device

/**
 * 设备详情实体类
 */
data class DeviceInfoEntity(
    val dev_sn: String?,
    val nick_name: String?,
    val model_name: String?,
    val model_cover: String?,
    val ui_template: Int?,
    val net_stat: Int?,
    val icons: Map<String, DeviceIconItem>?,
    val realtime_temps: Map<String, Any?>?,
    val setting_temps: Map<String, Any?>?,
    val props: List<PropsItem>?,
    val funs: Any?,
    val temp_ranges: Map<String, Map<String, DeviceTempRange>>? = null,
    val temp_unit: Int? = null, //温度单位
    val realtime_temp_unit:Int?=null //实时温度所采用的单位
)
