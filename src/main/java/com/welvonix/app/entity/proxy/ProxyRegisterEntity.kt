package com.welvonix.app.entity.proxy

/**
 * 代理注册 - 接口响应数据
 */
data class ProxyRegisterEntity(
    val srv_pub_key: String?,
    val app_ver: String?,
    val app_url: String?,
    val app_force: Int?,
    val summary: String?
)
