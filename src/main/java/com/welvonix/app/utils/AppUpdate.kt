/*
 * Caches the update fields of a ProxyRegisterEntity in PreferenceUtil and reads them back for the
 * update UI. save compares the running version with app_ver through CommonUtil.checkUpdateVersion
 * and stores that result as the has-update flag, together with the URL, force flag and summary.
 * The readers return only what the latest save wrote, or false, "" and 0 before any save. isForce,
 * needsDetailPage and dialogMessage build on each other to choose between a short confirm dialog
 * and a detail page.
 */
package com.welvonix.app.utils

import com.welvonix.app.entity.proxy.ProxyRegisterEntity

/**
 * 对接口文档 `data` 中的：app_ver/app_url/app_force/summary 做全局存储与友好读取。
 *
 * 存储位置：PreferenceUtil。
 */
object AppUpdate {
    private const val KEY_HAS = "app_update_has"
    private const val KEY_VER = "app_update_ver"
    private const val KEY_URL = "app_update_url"
    private const val KEY_FORCE = "app_update_force"
    private const val KEY_SUMMARY = "app_update_summary"

    /**
     * 保存升级信息并更新 hasUpdate。
     *
     * @param info 接口返回的升级数据（可为空）
     * @param currentVersion 当前 App 版本号
     */
    fun save(info: ProxyRegisterEntity?, currentVersion: String) {
        // A null info stores empty strings and force 0. An empty new version makes
        // checkUpdateVersion return false, so hasUpdate becomes false.
        val newVer = info?.app_ver.orEmpty()
        val needUpdate = CommonUtil.checkUpdateVersion(currentVersion, newVer)

        PreferenceUtil.put(KEY_VER, newVer)
        PreferenceUtil.put(KEY_URL, info?.app_url.orEmpty())
        PreferenceUtil.put(KEY_FORCE, info?.app_force ?: 0)
        PreferenceUtil.put(KEY_SUMMARY, info?.summary.orEmpty())
        PreferenceUtil.put(KEY_HAS, needUpdate)
    }

    fun hasUpdate(): Boolean = PreferenceUtil.getBoolean(KEY_HAS, false)
    fun version(): String = PreferenceUtil.getString(KEY_VER, "")
    fun url(): String = PreferenceUtil.getString(KEY_URL, "")

    /** 0=选装，1=强制 */
    fun force(): Int = PreferenceUtil.getInt(KEY_FORCE, 0)

    /** 更新内容 summary（若为空返回空字符串） */
    fun summary(): String = PreferenceUtil.getString(KEY_SUMMARY, "")

    /** 友好读取：summary 为空时返回空字符串（UI 自行决定提示文案） */
    fun message(): String = summary().ifBlank { "" }

    /**
     * 更新说明是否较长，需要走详情页展示完整说明。
     *
     * 规则：
     * - 强制更新一律走详情页；
     * - 选装：summary 非空行数不超过 3 行且总字数不超过 60 时，走 ConfirmDialog；否则走详情页。
     */
    fun needsDetailPage(): Boolean {
        if (isForce()) return true
        val text = summary().trim()
        // Blank lines are not counted, but the length check below still includes newline
        // characters.
        val lines = text.split(*charArrayOf('\n')).count { it.isNotBlank() }
        val length = text.length
        // Example: a two-line summary of 80 characters goes to the detail page on length, and four
        // short non-blank lines go there on line count.
        return length > 60 || lines > 3
    }

    /**
     * 更新弹窗展示
     * - 空：显示默认提示文案
     * - 非空：不需要详情页时显示 summary，否则显示默认提示文案
     */
    fun dialogMessage(): String {
        val text = summary().trim()
        val defaultMsg = "是否前往升级？"
        if (text.isEmpty()) return defaultMsg
        // When isForce is true this always returns the default prompt, because needsDetailPage
        // returns true first.
        return if (needsDetailPage()) defaultMsg else text
    }

    /** 强制更新：本地存在更新版本且 force 为 1 */
    fun isForce(): Boolean = hasUpdate() && force() == 1
}
