package com.welvonix.app.entity.mine

/**
 * @des 个人中心信息
 */
data class ProfileEntity(
    val uid: String?,
    val username: String?,
    val type_id: Int?,
    val avatar: String?,
    val mobile: String?,
    val mobile_number: String?,
    val email: String?,
    val email_text: String?,
    val binds: Int?,
    val bind_wx: Int?,
    val families: Int?,
    val feedbacks: Int?,
    val menus: List<MenuEntity>?
)
