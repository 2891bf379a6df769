/*
 * Immutable record pairing a function's id and name with untyped state and its actions; every
 * field may be null.
 */
package com.welvonix.app.entity.device

data class FunsItem(
    val fid: Int?,
    val name: String?,
    val stat: Any?,
    val actions: List<ActionsItem>?
)
