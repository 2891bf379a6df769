/*
 * Declares request and response shapes as data classes, plus JSON helpers. structuredJsonFromAny
 * sends strings to structuredJsonFromString, which keeps text that parses as JSON as JSON, and
 * hands other values to structuredJsonElementFromAny, which tries PursuitJsonSerializer before
 * falling back to a quoted toString. saveHCKUserFromJson reads the hckUser string out of a JSON
 * object and passes it to UserSession.
 */
package com.welvonix.app.network

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.net.HttpCookie

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// Request types and JSON helpers from another version, kept out of the build: nothing calls them,
// and they need UserSession and PursuitJsonSerializer, which this project does not have. Named
// apart from ApiService, which the same package declares.
object ApiServiceLeftovers {

    // ---- 请求参数定义 ----

    data class CreatePursuitReq(
        val subject_id: String,
        val member_device_id: String,
        val user_name: String,
        val user_pic_url: String,
        val user_sex: Int,
        val subject_name: String,
        val subject_pic_url: String,
        val subject_sex: Int,
        val emotion: String,
        val subject_origin: String,
        val doubt: String,
    )

    // ---- 响应体 DTO 定义 ----

    enum class AttestStatus(val value: Int) {
        /**
         * The codes are Ints, like the attest_status of AttestDetail and AttestListItem;
         * AttestCreateOrUpdate holds its attest_status as a nullable String instead.
         */
        CERTIFIED(100), REVIEWING(200), PENDING_SUBMIT(300)
    }

    data class AttestCreateOrUpdate(
        val attest_id: Long,
        val attest_status: String?,
        val biometric_token: String?
    )

    data class AttestDetail(
        val attest_id: String,
        val host: String,
        val user_id: Long,
        val name: String,
        val gender: Int?,
        val phone: String,
        val id_card_no: String,
        val attest_status: Int,
        val verfice_url: String,
        val had_attest: Boolean,
        val had_submit: Boolean
    )

    data class AttestListItem(
        val attest_id: String,
        val host: String,
        val user_id: Long,
        val name: String,
        val gender: Int?,
        val attest_status: Int,
        val attest_time: String
    )

    data class AttestVerifyReq(val token_key: String, val token_code: String)

    data class AttestSubmitReq(
        val name: String,
        val id_card_no: String
    )

    data class OrderDetail(
        val orderId: String,
        val amount: Long,
        val payMethod: String,
        val payTransactionId: String,
        val status: String,
        val createdAt: String,
        val isAnon: Boolean,
        val amountNote: String,
        val toUserNote: String,
        val snapUserNick: String,
        val snapUserNote: String,
        val snapUserGradeTitle: String,
        val snapUserHeadImgUrl: String,
        val snapCoverUrl: String,
        val snapPostText: String
    )

    data class SnapshotResDto(
        val id: String,
        val state: Int,
        val reason: String,
        val payload: SnapshotPayload
    )

    data class SnapshotPayload(
        val host: String,
        val user_id: Int,
        val user_account: String,
        val user_phone: String,
        val user_name: String,
        val avatar_url: String,
        val user_level_label: String,
        val cover_url: String,
        val content_text: String,
        val display_msg: String
    )

    // ---- helpers ----

    private fun formatCookie(cookie: HttpCookie): String {
        // Keeps only the name=value pair, so a cookie named sid with value abc gives "sid=abc";
        // domain, path and expiry are left out.
        return "${cookie.name}=${cookie.value}"
    }

    private fun structuredJsonFromAny(value: Any?): String {
        // A string that already holds JSON, such as [1,2], stays structured instead of being
        // quoted a second time.
        if (value is String) return structuredJsonFromString(value)
        return Json.encodeToString(structuredJsonElementFromAny(value))
    }

    fun structuredJsonFromString(value: String): String {
        val trimmed = value.trim()
        // Empty or whitespace-only input becomes the JSON empty string rather than a parse
        // failure.
        if (trimmed.isEmpty()) return "\"\""
        val decoded = runCatching { Json.decodeFromString<JsonElement>(trimmed) }.getOrNull()
        // Parsed text is re-encoded compactly, so " [1, 2] " gives [1,2] and "42" gives the number
        // 42; text that fails to parse, such as {a, is quoted from the untrimmed value, keeping
        // its surrounding spaces.
        return if (decoded != null) Json.encodeToString(decoded) else Json.encodeToString(JsonPrimitive(value))
    }

    private fun structuredJsonElementFromAny(value: Any?): JsonElement {
        val result = runCatching {
            // Any exception from the serializer or safeAny gives null here, which moves on to the
            // toString fallback.
            Json.encodeToJsonElement(PursuitJsonSerializer, PursuitJsonSerializer.safeAny(value))
        }.getOrNull()
        if (result != null) return result
        return runCatching {
            // Encoding toString and parsing it back yields a JSON string primitive; a null value
            // becomes the text "null". The Unsupported placeholder is used only if this step
            // throws too.
            val raw = Json.encodeToString(value.toString())
            Json.parseToJsonElement(raw)
        }.getOrDefault(JsonPrimitive("[Unsupported ${value?.javaClass?.simpleName ?: "KotlinClass"}]"))
    }

    fun saveHCKUserFromJson(context: Context, json: String): Boolean {
        return try {
            val mapper = Gson()
            val mapType = object : TypeToken<Map<String, Any?>>() {}.type
            val data = mapper.fromJson<Map<String, Any?>>(json, mapType)
            // hckUser must be a JSON string: Gson turns a nested object into a Map, which fails
            // the cast, so {"hckUser":{}} returns false. The return inside run leaves the whole
            // function.
            val hckUserJson = data["hckUser"] as? String ?: run {
                Log.e("ApiSrc", "hckUser 字段不存在")
                return false
            }
            UserSession.init(context)
            UserSession.saveHCKUser(hckUserJson)
            Log.i("ApiSrc", "hckUser 保存成功")
            true
        } catch (e: Exception) {
            Log.e("ApiSrc", "解析 hckUser 失败: ${e.message}", e)
            false
        }
    }

}
