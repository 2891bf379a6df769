/*
 * Holds one action's nullable code, name, state and value.
 */
package com.welvonix.app.entity.device

/**
 * stat and value can hold any type, so check before casting.
 */
data class ActionsItem(
    val act: Int?,
    val name: String?,
    val stat: Any?,
    val value: Any?
)
