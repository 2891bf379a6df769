/*
 * Holds one device record, with every field nullable.
 */
package com.welvonix.app.entity.device

data class DeviceEntity(
    val type_id: Int?,
    val dev_sn: String?,
    val nick_name: String?,
    val model_sn: String?,
    val model_name: String?,
    val model_cover: String?,
    val net_stat: Int?,
    val ui_template: Int?,
    val realtime_temps: Map<String, Any?>?, // 实时温度
    val setting_temps: Map<String, Any?>?,
    val is_delete: Int?,
    val temps_unit: Int? = null,
    val temp_ranges: Map<String, Map<String, DeviceTempRange>>? = null,
) {
    /**
     * Except for template 22, or when temp3 is missing, temp2 takes temp3's value. For example,
     * {temp2=150, temp3=180} becomes {temp2=180, temp3=180}. A null map gives an empty map.
     */
    fun controlRealtimeTemps(): Map<String, Any?> {
        val values = realtime_temps.orEmpty()
        val template = ui_template
        if (template == 22 || !values.containsKey("temp3")) return values
        return values + ("temp2" to values["temp3"])
    }
}
