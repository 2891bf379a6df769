package com.welvonix.app.entity.device

data class DeviceIssueEntity(
    val log_id: Any? = null
) {
    // Normalizes log_id: blank or "null" becomes null, whole numbers become Long.
    fun logIdValue(): Any? {
        // A number with no fractional part becomes a Long: 12.0 gives 12L, while 12.5 gives the
        // string "12.5".
        return when (val value = log_id) {
            null -> null
            is String -> value.takeIf { it.isNotBlank() && it != "null" }
            is Number -> value.toLong().takeIf { it.toDouble() == value.toDouble() } ?: value.toString()
            else -> value.toString().takeIf { it.isNotBlank() && it != "null" }
        }
    }
}
