/*
 * Pairs a property name with a text value; either may be null.
 */
package com.welvonix.app.entity.device

data class PropsItem(
    val name: String?,
    val text: String?
)
