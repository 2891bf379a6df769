/*
 * Shared helpers for URL query parsing, time reformatting, version-name lookup and dotted version
 * comparison, token and username persistence in PreferenceUtil under ConstantUtil keys, and a
 * package signature check. It also holds two listener bases. One is a RecyclerView scroll listener
 * that calls onScrollToLower near the end of a list. The other is a click listener that sends
 * clicks arriving inside a time window to onFastClick instead of onSingleClick. checkUpdateVersion
 * is the comparison that AppUpdate.save uses to set its has-update flag.
 */
package com.welvonix.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale

/**
 * 通用方法
 */
object CommonUtil {

    /**
     * 检查字符串是否为空
     */
    fun isEmpty(s: String?): Boolean {
        return s == null || s.isEmpty()
    }

    /**
     * 解析 URL 中的 query 参数
     * @param url 完整 URL（含 path + "?" + query）
     * @return 保持参数顺序的 Map
     */
    fun parseUrlQuery(url: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()

        // Only the first '?' splits path from query, so any later '?' stays inside the values.
        // Values are not URL-decoded.
        val queryIndex = url.indexOf('?')
        if (queryIndex == -1) return result
        val query = url.substring(queryIndex + 1)

        // Example: "a?x=1&y=b=c&z&" gives {x=1, y=b=c, z=""}. The empty piece after the last '&'
        // is skipped. A repeated key overwrites the value but keeps its first position.
        query.split(*charArrayOf('&'))
            .forEach { pair ->
                val parts = pair.split(*charArrayOf('='))
                if (parts.size >= 2) {
                    // The pieces after the first '=' are joined back together, so values that
                    // contain '=' survive intact.
                    result[parts[0]] = parts.subList(1, parts.size).joinToString("=")
                } else if (parts.size == 1 && parts[0].isNotEmpty()) {
                    // 兼容只有 key 没有 value 的 query
                    result[parts[0]] = ""
                }
            }
        return result
    }

    /**
     * 将时间字符串转换为 yyyy.MM.dd HH:mm:ss 格式
     */
    @Throws(ParseException::class)
    fun formatTime(source: String): String {
        val date = SimpleDateFormat("", Locale.US).parse(source)
        // Locale.US on both formatters keeps the result independent of the device locale.
        return SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(date)
    }

    /**
     * 获取当前版本名，获取失败时返回 "0"
     */
    fun getVersionName(context: Context): String {
        return try {
            // versionName can be null, so the "0" fallback covers that case as well as a missing
            // package.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0"
        }
    }

    /**
     * RecyclerView 通用滑动监听
     * 当可见项接近末尾时回调滑动到底部事件
     */
    abstract class OnScrollListener(private var visibleThreshold: Int = 2) :
        RecyclerView.OnScrollListener() {

        protected abstract fun onScrollToLower()

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A null layout manager throws IllegalStateException, and one that is not a
            // LinearLayoutManager fails the cast.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                ?: throw IllegalStateException("Required value was null.")
            // Example: with 20 items and threshold 2, this fires once the last visible position
            // reaches 18. It fires on every scroll event while that holds, in either direction, so
            // it can fire repeatedly.
            if (layoutManager.itemCount <= (layoutManager.findLastVisibleItemPosition() + visibleThreshold)) {
                onScrollToLower()
            }
        }
    }

    /**
     * 防止重复点击事件监听
     * @param time 时间间隔
     */
    abstract class OnClickListener(private val time: Int = 1000) : View.OnClickListener {

        override fun onClick(v: View?) {
            if (isFastDoubleClick) {
                onFastClick(v)
            } else {
                onSingleClick(v)
            }
        }

        /**
         * 连续点击时，会走此方法，默认无内容
         * @param v 点击事件
         */
        protected open fun onFastClick(v: View?) {}

        /**
         * 单次点击重写方法，无需判断是否单次点击
         * @param v 点击事件
         */
        protected abstract fun onSingleClick(v: View?)

        /** 是否连续快速点击 */
        private var mLastClickTime: Long = 0
        /**
         * Example with time 1000: clicks at T, T+600 and T+1100 are single, fast and single. A
         * fast click does not move mLastClickTime, so the window still runs from T. A time of 0 or
         * less disables the check. abs() copes with the clock moving backwards.
         */
        private val isFastDoubleClick: Boolean
            get() {
                val currentTime = System.currentTimeMillis()
                val timeInterval = Math.abs(currentTime - mLastClickTime)
                if (timeInterval < time && time > 0) return true
                mLastClickTime = currentTime
                return false
            }
    }

    /**
     * 判断版本号
     */
    fun checkUpdateVersion(thisVer: String, newVer: String): Boolean {
        // An empty string on either side means no update.
        if (thisVer.isEmpty() || newVer.isEmpty()) return false

        val thisParts = versionParts(thisVer)
        val newParts = versionParts(newVer)
        val maxSize = maxOf(thisParts.size, newParts.size)

        // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0". Parts compare as
        // numbers: "1.2.9" against "1.2.10" reaches index 2, where 10 > 9 returns true.
        for (i in 0 until maxSize) {
            val a = thisParts.getOrElse(i) { 0 }
            val b = newParts.getOrElse(i) { 0 }
            if (b > a) return true
            if (b < a) return false
        }
        return false
    }

    private fun versionParts(version: String): List<Int> {
        return version
            .trim()
            .split(".")
            .map { it.toIntOrNull() ?: 0 }
    }
    /**
     * 保存 Token
     */
    fun saveToken(token: String) {
        PreferenceUtil.put(ConstantUtil.TOKEN_KEY, token)
    }

    /**
     * 保存 用户名
     */
    fun saveUsername(username: String) {
        PreferenceUtil.put(ConstantUtil.USERNAME_KEY, username)
    }

    /**
     * 获取 Token
     */
    fun getToken(): String {
        // Returns "" when no token is stored or after clearToken.
        return PreferenceUtil.getString(ConstantUtil.TOKEN_KEY, "")
    }

    /**
     * 获取 用户名
     */
    fun getUsername(): String {
        return PreferenceUtil.getString(ConstantUtil.USERNAME_KEY, "")
    }

    /**
     * 清除 Token
     */
    fun clearToken() {
        PreferenceUtil.remove(ConstantUtil.TOKEN_KEY)
    }

    /**
     * 清除 用户名
     */
    fun clearUsername() {
        PreferenceUtil.remove(ConstantUtil.USERNAME_KEY)
    }

    /**
     * 校验签名
     */
    fun checkSecurity(context: Context): Boolean {
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            // 任一签名匹配即通过
            for (signature in packageInfo.signatures!!) {
                val digest = MessageDigest.getInstance("")
                    .digest(signature.toByteArray())
                val hexString = StringBuilder()
                for (i in digest.indices) {
                    hexString.append(String.format("", digest[i]))
                }
                val signatureStr = hexString.toString()
                Log.d("checkSecurity", signatureStr)
                if (signatureStr == "") {
                    return true
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
        } catch (e: NoSuchAlgorithmException) {
        }
        // Reached when no signature matches or when one of the two caught exceptions occurs.
        return false
    }

}
