/*
 * Holds a single nullable vkey string from code verification.
 */
package com.welvonix.app.entity.auth

data class CodeVerifyEntity(
        val vkey: String?
)
