/*
 * Reads the screen size, telephony values, the Wi-Fi MAC, the Android ID and Build fields, and
 * combines them into identifiers and a JSON summary. getDeviceID hashes a concatenation of many of
 * these values on every call. getDeviceUUID creates a random UUID once and keeps it in
 * preferences. getEncryptDeviceId hashes brand, model and Android ID once and then returns the
 * stored hash. getDeviceInfo2Json gathers the single values and both identifiers into one JSON
 * string.
 */
package com.welvonix.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.alibaba.fastjson.JSONObject
import java.net.NetworkInterface
import java.util.Locale
import java.util.UUID

object DeviceUtil {
    fun getDeviceWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getDeviceHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    fun getIMEI(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.deviceId ?: ""
    }

    @SuppressLint("HardwareIds")
    fun getSimSerialNumber(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.simSerialNumber ?: ""
    }

    fun getSimOperatorName(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.simOperatorName ?: ""
    }

    /**
     * Only the interface named wlan0 is used. Its address bytes become uppercase hex pairs joined
     * by colons, so bytes 0x0A and 0xFF give "0A:FF". The result is an empty string when no wlan0
     * exists, when it has no hardware address, or when enumeration throws.
     */
    fun getWifiMac(): String {
        try {
            val all = NetworkInterface.getNetworkInterfaces() ?: return ""
            for (nif in all) {
                if (nif.name != "wlan0") continue
                return nif.hardwareAddress?.joinToString(":") { String.format("%02X", it) } ?: ""
            }
        } catch (ex: Exception) {
            Log.e("tag", ex.message, ex)
        }

        return ""
    }

    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getDeviceManufacturer(): String {
        return Build.MANUFACTURER
    }

    fun getDeviceProduct(): String {
        return Build.PRODUCT
    }

    fun getDeviceBrand(): String {
        return Build.BRAND
    }

    fun getDeviceModel(): String {
        return Build.MODEL
    }

    fun getDeviceBoard(): String {
        return Build.BOARD
    }

    fun getDeviceDevice(): String {
        return Build.DEVICE
    }

    fun getDeviceFingerprint(): String {
        return Build.FINGERPRINT
    }

    fun getDeviceHardware(): String {
        return Build.HARDWARE
    }

    fun getDeviceHost(): String {
        return Build.HOST
    }

    fun getDeviceDisplay(): String {
        return Build.DISPLAY
    }

    fun getDeviceBuildId(): String {
        return Build.ID
    }

    fun getDeviceUser(): String {
        return Build.USER
    }

    fun getDeviceSerial(): String {
        return Build.SERIAL
    }

    fun getDeviceSDK(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getDeviceAndroidVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getDeviceDefaultLanguage(): String {
        return Locale.getDefault().language
    }

    /**
     * Returns the bracketed, comma-separated text of every available locale.
     */
    fun getDeviceSupportLanguage(): String {
        return Locale.getAvailableLocales()
            .contentToString()
    }

    fun getDeviceUUID(): String {
        // A new UUID is made only when the stored value counts as empty. It is uppercased and
        // saved under DEVICE_UUID, so later calls return the same value until that preference is
        // cleared.
        var uuid = PreferenceUtil.getString("DEVICE_UUID", "")
        if (CommonUtil.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().uppercase(Locale.getDefault())
            PreferenceUtil.put("DEVICE_UUID", uuid)
        }
        return uuid
    }


    /**
     * Height and width are first added as numbers, so 2400 + 1080 gives "3480". The string values
     * follow with no separator before the whole text is hashed with HashUtils.md5. Nothing is
     * cached, so rotation, which only swaps width and height, keeps the same ID. A change in any
     * other part, such as the MAC becoming unreadable, gives a different ID.
     */
    fun getDeviceID(context: Context): String {
        return HashUtils.md5(
            ((getDeviceHeight(context)
                    + getDeviceWidth(context)).toString()
                    + getAndroidId(context)
                    + getWifiMac()
                    + getDeviceManufacturer()
                    + getDeviceProduct()
                    + getDeviceBrand()
                    + getDeviceModel()
                    + getDeviceBoard()
                    + getDeviceDevice()
                    + getDeviceFingerprint()
                    + getDeviceHardware()
                    + getDeviceDisplay()
                    + getDeviceSerial())
        )
    }

    /**
     * Each value goes under a fixed key. getDeviceUUID may write a new UUID to preferences here.
     * getDeviceID is computed twice, once for the JSON and once for the log line.
     */
    fun getDeviceInfo2Json(context: Context): String {
        val deviceInfo = JSONObject()
        deviceInfo["width"] = getDeviceWidth(context)
        deviceInfo["height"] = getDeviceHeight(context)
        deviceInfo["manufacturer"] = getDeviceManufacturer()
        deviceInfo["product"] = getDeviceProduct()
        deviceInfo["brand"] = getDeviceBrand()
        deviceInfo["model"] = getDeviceModel()
        deviceInfo["board"] = getDeviceBoard()
        deviceInfo["device"] = getDeviceDevice()
        deviceInfo["fingerprint"] = getDeviceFingerprint()
        deviceInfo["hardware"] = getDeviceHardware()
        deviceInfo["host"] = getDeviceHost()
        deviceInfo["display"] = getDeviceDisplay()
        deviceInfo["id"] = getDeviceBuildId()
        deviceInfo["user"] = getDeviceUser()
        deviceInfo["serial"] = getDeviceSerial()
        deviceInfo["sdk"] = getDeviceSDK()
        deviceInfo["androidVersion"] = getDeviceAndroidVersion()
        deviceInfo["uuid"] = getDeviceUUID()
        deviceInfo["deviceId"] = getDeviceID(context)

        Log.d("getDeviceInfo2Json", deviceInfo.toJSONString())
        Log.d("getDeviceInfo2Json", getDeviceID(context))
        return deviceInfo.toJSONString()
    }

    /**
     * Preference key under which getEncryptDeviceId stores its hash.
     */
    private const val DEVICE_FINGERPRINT_KEY = "device_fingerprint"

    // 生成设备指纹
    fun generateDeviceFingerprint(context: Context): String? {
        // Joins brand, model and Android ID with "_", so brand "A", model "B" and ID "c1" give
        // "A_B_c1". The same string is built once for the log and once for the return value.
        val components = mutableListOf<String>()
        // 设备信息（示例中使用了常见的几项）
        components.add(Build.BRAND) // 品牌
        components.add(Build.MODEL) // 型号
        components.add(getAndroidId(context)) // Android ID
        Log.d("DeviceFingerprintComponents", components.joinToString(separator = "_"))
        // 组合属性生成一个字符串
        return components.joinToString(separator = "_")
    }

    // 屏幕分辨率
    private fun getScreenResolution(context: Context): String {
        // Formats the size as width x height in pixels, for example "1080x2400".
        val displayMetrics = context.resources.displayMetrics
        return "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
    }

    private fun getLocaleCode(context: Context): String {
        // Uses the configuration's primary locale and returns it as a language tag such as
        // "en-US".
        val locale = context.resources.configuration.locale
        return locale.toLanguageTag()
    }

    private fun isRooted(): Boolean {
        return try {
            // Runs "su" and treats exit code 0 as rooted. If the binary cannot be started, the
            // exception is caught and the result is false. waitFor blocks the calling thread until
            // the process ends.
            val process = Runtime.getRuntime().exec("su")
            process.waitFor() == 0
        } catch (e: Exception) {
            false
        }
    }

    private fun isEmulator(): Boolean {
        // True when the fingerprint starts with "generic" or the model contains "google_sdk" or
        // "Emulator". All matching is case-sensitive.
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator"))
    }

    fun getEncryptDeviceId(context: Context): String {
        // 已缓存的设备指纹直接返回
        val preference = PreferenceUtil.getString(DEVICE_FINGERPRINT_KEY, "")
        // Once a hash is stored, it is returned as is, even if brand, model or Android ID change
        // later.
        if (!CommonUtil.isEmpty(preference)) return preference
        // 对设备指纹进行MD5加密并缓存
        val fingerprint = generateDeviceFingerprint(context)
        // apply stores the computed hash and returns that same string, so the first call and every
        // later call give the same value.
        return HashUtils.md5(fingerprint ?: "").apply {
            PreferenceUtil.put(DEVICE_FINGERPRINT_KEY, this)
        }
    }
}
