/*
 * Generic response wrapper holding a code, message and payload, all nullable.
 */
package com.welvonix.app.entity

data class MyResponseBody<T>(
        val code: Int?,
        val message: String?,
        val data: T?
)
