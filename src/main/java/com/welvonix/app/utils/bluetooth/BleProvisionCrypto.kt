package com.welvonix.app.utils.bluetooth

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * 配网数据编码与消息回包解析。
 *
 * Config payload (getConfigData). BleProvisionProtocol writes it after the device answers
 * ALLOWCONFIG, split by writeInPackets into packets of [index, count, length] + up to 17 bytes. The
 * device joins the packet payloads in index order and reads three length-prefixed fields:
 *
 *     [ssidLen][ssid][pwdLen][pwd][serverLen][serverInfo]
 *
 * - each length is one unsigned byte, the UTF-8 byte count of the field that follows;
 * - fields are UTF-8 bytes with no terminator or padding; nothing is encrypted, as the app
 *   shares no key with the device;
 * - a field longer than 255 bytes is cut to its first 255 bytes (Wi-Fi SSIDs are at most 32
 *   bytes and passphrases at most 64);
 * - serverInfo is passed through as given, "<port>&<address>", e.g. "9088&203.0.113.10".
 *
 * Example: ("ab", "12345678", "9088&h") gives
 * 02 61 62 08 31 32 33 34 35 36 37 38 06 39 30 38 38 26 68.
 *
 * Device key reply (parseDeviceKeyFromResponse), the FEE7 answer to "55 01 <seq> 71 00 01 00 45 8D":
 *
 *     55 02 <seq> 71 <lenHi> <lenLo> <key: len bytes> [trailing bytes, e.g. checksum]
 *
 * The key is the len bytes after the 6-byte header read as ASCII, with NUL and space padding
 * trimmed; bytes after the key are ignored. A reply that does not start 55 02 ?? 71, is shorter
 * than its length field says, or holds a blank key gives null.
 *
 * Hex text: bytesToHex gives upper-case two-digit bytes separated by single spaces
 * ("55 02 01 71"); hexByteStringToNumberArray reads that form, with any whitespace or none.
 */
object BleProvisionCrypto {

    /** 生成配网数据：ssid、密码、服务器信息依次按“一字节长度 + UTF-8 内容”拼接。 */
    fun getConfigData(ssid: String, pwd: String, serverInfo: String): ByteArray {
        val out = ByteArrayOutputStream()
        listOf(ssid, pwd, serverInfo).forEach { field ->
            val bytes = field.toByteArray(StandardCharsets.UTF_8)
            val length = minOf(bytes.size, 255)
            out.write(length)
            out.write(bytes, 0, length)
        }
        return out.toByteArray()
    }

    /** 从设备密钥回包中解析设备密钥，格式不符时返回 null。 */
    fun parseDeviceKeyFromResponse(hex: String): String? {
        val bytes = hexByteStringToNumberArray(hex) ?: return null
        if (bytes.size < 6 ||
            bytes[0] != 0x55.toByte() ||
            bytes[1] != 0x02.toByte() ||
            bytes[3] != 0x71.toByte()
        ) return null
        val length = ((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)
        if (bytes.size < 6 + length) return null
        val key = String(bytes, 6, length, StandardCharsets.US_ASCII).trim('\u0000', ' ')
        return key.ifBlank { null }
    }

    /** 十六进制文本（可含空白分隔）转字节数组，含非法字符或位数为奇数时返回 null。 */
    fun hexByteStringToNumberArray(hex: String): ByteArray? {
        val clean = hex.filterNot { it.isWhitespace() }
        if (clean.isEmpty() || clean.length % 2 != 0) return null
        val bytes = ByteArray(clean.length / 2)
        for (i in bytes.indices) {
            val high = Character.digit(clean[i * 2], 16)
            val low = Character.digit(clean[i * 2 + 1], 16)
            if (high < 0 || low < 0) return null
            bytes[i] = ((high shl 4) or low).toByte()
        }
        return bytes
    }

    /** 字节数组转大写十六进制文本，字节间以空格分隔。 */
    fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString(" ") { String.format(Locale.US, "%02X", it.toInt() and 0xFF) }
    }
}
