package com.welvonix.app.entity.proxy

/**
 * 代理验证 - 接口响应数据
 */
data class ProxyVerifyEntity(
    /** 设备状态 */
    val dev_stat: Int?,
    /** 服务端公钥 */
    val srv_pub_key: String?,
    /** 应用版本号 */
    val app_ver: String?,
    /** 应用下载地址 */
    val app_url: String?,
    /** 强制版本更新标志 */
    val app_force: Int?
)
