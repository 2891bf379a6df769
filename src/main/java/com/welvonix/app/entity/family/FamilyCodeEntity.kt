/*
 * Wraps a single nullable code string, with data-class equality and copying.
 */
package com.welvonix.app.entity.family

data class FamilyCodeEntity(
    val code: String?
)
