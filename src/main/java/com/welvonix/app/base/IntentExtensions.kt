/*
 * Reads a Serializable extra with the typed lookup on Android 13 and later, else an untyped lookup
 * plus as? cast.
 */
package com.welvonix.app.base

import android.content.Intent
import android.os.Build
import java.io.Serializable

/**
 * 安全获取Serializable Extra（兼容Android 13+）
 * @param key Extra的键
 * @return 反序列化后的Serializable对象，若不存在或类型不匹配则返回null
 */
inline fun <reified T : Serializable> Intent.getSerializableSafe(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Only the erased class is checked, so any HashMap matches.
        getSerializableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getSerializableExtra(key) as? T
    }
}
