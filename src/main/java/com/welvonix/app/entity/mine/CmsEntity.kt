package com.welvonix.app.entity.mine

/**
 * @des 通用文本CMS
 */
data class CmsEntity(
    val title: String?,
    val content: String?,
    val images: List<String>? = null
)
