package com.welvonix.app.entity.mine

/**
 * @des 设置菜单
 */
data class MenuEntity(
    val iid: Long?,
    /** 菜单名称 */
    val name: String?,
    val jump_type: Int?,
    /** 跳转h5 页面地址 */
    val jump_url: String?
)
