/*
 * Immutable option pairing a title with a key, both nullable, compared by value.
 */
package com.welvonix.app.entity.dialog

data class SheetEntity(
    val title:String?, // 类型名称
    val key:String? // 值
)
