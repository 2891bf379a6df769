/*
 * Login result carrying username, token, public key and bind flag, all nullable.
 */
package com.welvonix.app.entity.auth

data class LoginEntity(
        val username: String?,
        val token: String?,
        val mbr_pub_key: String?,//公钥
        val need_bind: Int?//是否需要绑定
)
