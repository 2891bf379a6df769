/*
 * Checks the format of emails, mobile numbers, verification codes, passwords and URLs. Each check
 * rejects blank input first, then runs a regex that was compiled once when the object was created,
 * and logs a warning with the reason when it fails. The extraction and masking helpers call these
 * checks first and return null for invalid input, so their string operations only run on strings
 * that have already matched.
 */
package com.welvonix.app.utils

import android.util.Log
import android.webkit.URLUtil
import java.util.regex.Pattern

/**
 * 数据校验工具类：提供邮箱、手机号、验证码、密码强度等合法性校验
 * 特点：
 * 1. 预编译正则表达式，提升校验性能
 * 2. 支持多种校验场景
 */
object VerifyUtil {
    private const val TAG = "VerifyUtil"

    // 邮箱格式正则：宽松匹配，覆盖大多数常见邮箱格式
    private const val EMAIL_REGEX = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$"
    // 手机号格式正则：适配中国大陆手机号（1开头11位）
    private const val MOBILE_REGEX = "^1[3-9]\\d{9}$"
    // 验证码格式正则：示例：6位数字验证码
    private const val VERIFICATION_CODE_REGEX = "^\\d{6}$"
    // 密码强度正则：至少包含两种字符（字母、数字、特殊字符），长度8-20位
    private const val PASSWORD_REGEX = "^(?:(?=.*[A-Za-z])(?=.*\\d)|" +
            "(?=.*[A-Za-z])(?=.*[^A-Za-z0-9])|" +
            "(?=.*\\d)(?=.*[^A-Za-z0-9])).{8,20}$"

    // 预编译正则Pattern，避免重复创建，提升性能
    private val emailPattern: Pattern = Pattern.compile(EMAIL_REGEX)
    private val mobilePattern: Pattern = Pattern.compile(MOBILE_REGEX)
    private val verificationCodePattern: Pattern = Pattern.compile(VERIFICATION_CODE_REGEX)
    /**
     * Compiled Pattern objects are immutable, and each check creates its own Matcher, so these can
     * be shared across calls.
     */
    private val passwordPattern: Pattern = Pattern.compile(PASSWORD_REGEX)

    /**
     * 校验邮箱格式合法性
     * @param email 待校验的邮箱地址（非空）
     * @return 邮箱格式合法返回true，否则返回false
     */
    fun isEmailValid(email: String): Boolean {
        // 空字符串直接返回false，无需执行正则匹配
        if (email.isBlank()) {
            // isBlank also rejects whitespace-only input such as "   ", not just "".
            Log.w(TAG, "Email is blank")
            return false
        }
        // matches() must match the whole string, not a substring.
        val isValid = emailPattern.matcher(email).matches()
        if (!isValid) {
            Log.w(TAG, "Invalid email format: $email")
        }
        return isValid
    }

    /**
     * 校验手机号格式合法性
     * @param mobile 待校验的手机号（非空）
     * @return 手机号格式合法返回true，否则返回false
     */
    fun isMobileValid(mobile: String): Boolean {
        if (mobile.isBlank()) {
            Log.w(TAG, "Mobile is blank")
            return false
        }
        // For example, "13812345678" passes, while "12812345678" fails because the second digit
        // must be 3 to 9.
        val isValid = mobilePattern.matcher(mobile).matches()
        if (!isValid) {
            Log.w(TAG, "Invalid mobile format: $mobile")
        }
        return isValid
    }

    /**
     * 校验验证码格式合法性
     * @param code 待校验的验证码（非空）
     * @return 验证码格式合法返回true，否则返回false
     */
    fun isVerificationCodeValid(code: String): Boolean {
        if (code.isBlank()) {
            Log.w(TAG, "Verification code is blank")
            return false
        }
        // For example, "123456" passes, but "12345" or "12a456" fails.
        val isValid = verificationCodePattern.matcher(code).matches()
        if (!isValid) {
            Log.w(TAG, "Invalid verification code: $code")
        }
        return isValid
    }

    /**
     * 校验密码强度合法性（至少两种字符，8-20位）
     * @param password 待校验的密码（非空）
     * @return 密码强度符合要求返回true，否则返回false
     */
    fun isPasswordValid(password: String): Boolean {
        if (password.isBlank()) {
            Log.w(TAG, "Password is blank")
            return false
        }
        // 额外验证长度（冗余但明确需求，避免正则遗漏）
        if (password.length < 8 || password.length > 20) {
            Log.w(TAG, "Password length must be between 8 and 20 characters")
            return false
        }
        // The regex accepts any one of three lookahead pairs: letter with digit, letter with other
        // character, or digit with other character. For example, "abcdefgh" fails, while
        // "abcd1234" and "1234!@#$" pass. Spaces count as other characters. Because "." does not
        // match line terminators, a newline makes the match fail.
        val isValid = passwordPattern.matcher(password).matches()
        if (!isValid) {
            Log.w(TAG, "Password must contain at least two types of characters (letter, digit, special character)")
        }
        return isValid
    }

    /**
     * 校验URL合法性
     * @param url 待校验的URL（非空）
     * @return URL格式合法返回true，否则返回false
     */
    fun isUrlValid(url: String): Boolean {
        if (url.isBlank()) {
            Log.w(TAG, "URL is blank")
            return false
        }
        // The platform check decides by the string's scheme prefix, not by parsing the whole URL.
        return URLUtil.isValidUrl(url)
    }

    /**
     * 校验邮箱前缀（@符号之前部分）
     * @param email 邮箱地址
     * @return 前缀字符串（无效邮箱返回null）
     */
    fun getEmailPrefix(email: String): String? {
        return if (isEmailValid(email)) email.substringBefore("@") else null
    }

    /**
     * 校验邮箱后缀（@符号之后部分）
     * @param email 邮箱地址
     * @return 后缀字符串（无效邮箱返回null）
     */
    fun getEmailDomain(email: String): String? {
        return if (isEmailValid(email)) email.substringAfter("@") else null
    }

    /**
     * 隐藏手机号中间四位（脱敏处理）
     * @param mobile 手机号
     * @return 脱敏后的手机号（无效手机号返回null）
     */
    fun hideMobileMiddle(mobile: String): String? {
        if (!isMobileValid(mobile)) return null
        // The range 3..6 is inclusive, so four characters are replaced. For example, "13812345678"
        // becomes "138****5678".
        return mobile.replaceRange(3..6, "****")
    }

    /**
     * 隐藏邮箱中间部分（保留首尾各一位，脱敏处理）
     * @param email 邮箱地址
     * @return 脱敏后的邮箱（无效邮箱返回null）
     */
    fun hideEmailMiddle(email: String): String? {
        if (!isEmailValid(email)) return null
        val parts = email.split("@")
        if (parts.size != 2) return null
        val prefix = parts[0]
        val domain = parts[1]
        val maskedPrefix = when {
            // The regex guarantees at least one prefix character. A prefix of one or two
            // characters becomes its first character plus one "*", so "ab" gives "a*". A longer
            // prefix keeps its first and last characters, so "alice" gives "a***e".
            prefix.length <= 2 -> prefix[0] + "*"
            else -> prefix[0] + "*".repeat(prefix.length - 2) + prefix.last()
        }
        return "$maskedPrefix@$domain"
    }
}
