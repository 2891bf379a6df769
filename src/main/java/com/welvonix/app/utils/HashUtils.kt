package com.welvonix.app.utils

import java.security.MessageDigest

object HashUtils {

    /**
     * 计算字符串（UTF-8）的MD5，返回32位小写十六进制
     */
    fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
