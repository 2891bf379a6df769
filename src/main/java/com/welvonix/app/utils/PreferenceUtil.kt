/*
 * Stores app settings in one MMKV instance that is opened in multi-process mode and created on
 * first use. The typed put overloads forward to writers, and the getters fall back to the caller's
 * default.
 */
package com.welvonix.app.utils

import com.tencent.mmkv.MMKV

// 均使用MMKV持久化存储
object PreferenceUtil {
    // 初始化 MMKV
    private val kv: MMKV by lazy {
        // Because this is lazy, it first runs when any method is called, and MMKV must already be
        // initialized by then.
        MMKV.mmkvWithID("HCK", MMKV.MULTI_PROCESS_MODE)
    }

    // 清空所有数据
    fun reset() {
        kv.removeValuesForKeys(kv.allKeys())
    }

    // put 重载
    fun put(key: String?, value: String?) = putString(key, value)
    fun put(key: String?, value: Int) = putInt(key, value)
    fun put(key: String?, value: Float) = putFloat(key, value)
    fun put(key: String?, value: Long) = putLong(key, value)
    fun put(key: String?, value: Boolean) = putBoolean(key, value)

    // get 方法
    fun getString(key: String?, defValue: String): String = kv.getString(key, defValue) ?: defValue
    fun getLong(key: String?, defValue: Long): Long = kv.getLong(key, defValue)
    fun getFloat(key: String?, defValue: Float): Float = kv.getFloat(key, defValue)
    fun getInt(key: String?, defValue: Int): Int = kv.getInt(key, defValue)
    fun getBoolean(key: String?, defValue: Boolean): Boolean = kv.getBoolean(key, defValue)

    // 判断是否存在 key
    fun hasKey(key: String?): Boolean = kv.contains(key)

    // 移除单个 key
    fun remove(key: String?) {
        // A null key is ignored.
        key?.let { kv.remove(it) }
    }

    // ------------------- 批量删除 key -------------------
    fun remove(vararg keys: String) {
        kv.removeValuesForKeys(keys)
    }

    // ------------------- 读写 -------------------
    private fun putString(key: String?, value: String?) {
        kv.putString(key, value)
        // Only string writes are followed by sync, which flushes the mapped file to disk.
        kv.sync()
    }

    fun putLong(key: String?, value: Long) {
        kv.putLong(key, value)
    }

    fun putBoolean(key: String?, value: Boolean) {
        kv.putBoolean(key, value)
    }

    private fun putInt(key: String?, value: Int) {
        kv.putInt(key, value)
    }

    private fun putFloat(key: String?, value: Float) {
        kv.putFloat(key, value)
    }
}
