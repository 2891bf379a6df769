/*
 * Immutable value holder for three nullable strings; equality compares all three fields.
 */
package com.welvonix.app.entity.file

data class FileEntity(
    val ext: String?,
    val file: String?,
    val name: String?
)
