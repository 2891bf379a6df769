package com.welvonix.app.network

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil

import java.net.HttpCookie
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

object ApiService {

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

    /**
     * Binds a WeChat account: posts [params] encrypted with the server key and
     * decrypts the reply with the local private key. On a key/certificate error
     * the local key pair is regenerated and the request is retried once.
     */
    @Throws(Api.HttpException::class)
    suspend fun mineBindWechat(context: Context, params: Map<String, Any>): String {
        val api = Api
        Log.d("HTTP_POST_SRV_KEY", "url: /mine/bind/wx, data: $params")
        val url = "/mine/bind/wx"
        val showAlert = true
        var keyRetried = false
        while (true) {
            // On the retry pass this starts true so the regenerated public key goes with the
            // request.
            var attachUserKey = keyRetried
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    api.failKey("\u672c\u5730\u79c1\u94a5\u672a\u627e\u5230\u6216\u89e3\u6790\u5931\u8d25")
                }
                // A freshly generated local key pair is unknown to the server, so its public half
                // must be attached.
                attachUserKey = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!api.refreshUserMemberKey(context)) {
                    api.failKey("\u670d\u52a1\u5668 PEM \u516c\u94a5\u672a\u627e\u5230\u6216\u89e3\u6790\u5931\u8d25")
                }
                // This runs after the local-key check and overrides it. After a retry has cleared
                // the server key, the refresh here means the retry goes without the user key.
                attachUserKey = false
            }
            // Both keys are read again because either step above may have replaced them.
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || localPrivateKey == null) {
                api.failKey(
                    if (localPrivateKey == null)
                        "\u672c\u5730\u79c1\u94a5\u672a\u627e\u5230\u6216\u89e3\u6790\u5931\u8d25"
                    else
                        "\u670d\u52a1\u5668 PEM \u516c\u94a5\u672a\u627e\u5230\u6216\u89e3\u6790\u5931\u8d25"
                )
            }
            val payload = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Added after the fixed fields, so a caller key named url, time or token replaces
            // them.
            payload.putAll(params)
            if (attachUserKey) {
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (localPublicKeyBase64.isNotEmpty()) {
                    payload["user_pub_key"] = localPublicKeyBase64
                }
            }
            try {
                val json = Gson().toJson(payload)
                val encrypted = CryptUtil.encryptData(json!!, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // The wire format joins the version tag, encrypted device id and ciphertext with
                // no separator.
                val body = "v01" + encryptDeviceId + encrypted
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", body)
                val response = api.postText("https://api.service.example" + "/proxy/app/post/private", body)
                Log.d("ApiRequest", "Response: $response")
                val type = object : TypeToken<MyResponseBody<String>>() {}.type
                val responseBody: MyResponseBody<String> = Gson().fromJson(response, type)
                val code = responseBody.code
                if (code != null && code == 200) {
                    val data = responseBody.data
                        ?: throw Api.HttpException(code, responseBody.message ?: "")
                    var decrypted = CryptUtil.decryptData(data, localPrivateKey)
                    Log.d("decryptData", decrypted)
                    // Replies to a request that carried the user key are wrapped and must be
                    // unwrapped before parsing.
                    if (attachUserKey) {
                        decrypted = api.unwrapMemberPayload(decrypted)
                    }
                    // The decrypted text must be a JSON string literal, because it is parsed as
                    // String.
                    return Gson().fromJson<Any>(decrypted, object : TypeToken<String>() {}.type) as String
                }
                // A missing code is reported as -1.
                throw Api.HttpException(code ?: -1, responseBody.message ?: "")
            } catch (e: Exception) {
                // Every failure becomes an HttpException here. CancellationException is rethrown
                // first and escapes this catch, so coroutine cancellation is not turned into an
                // error.
                val error: Api.HttpException = try {
                    if (e is CancellationException) {
                        throw e
                    }
                    if (e is Api.HttpException) {
                        when (e.code) {
                            // These codes clear the stored token and username and open login, with
                            // no alert.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            // This code shows no alert. Crypto failures are mapped to it below.
                            400500 -> {}
                            else -> if (showAlert && !api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        throw Api.HttpException(e.code, e.message)
                    }
                    // Thrown directly, so no alert is shown for a crypto failure.
                    if (api.isCryptoFailure(e)) {
                        throw Api.HttpException(400500, "\u6570\u636e\u89e3\u5bc6\u5931\u8d25")
                    }
                    val message = if (isNetworkException(e)) {
                        "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                    } else {
                        e.message ?: "\u672a\u77e5\u9519\u8bef"
                    }
                    if (showAlert) {
                        SystemUtil.alert(context, message)
                    }
                    throw Api.HttpException(-1, message)
                } catch (httpError: Api.HttpException) {
                    httpError
                }
                // Only one retry. The error is rethrown unless this is the first key/certificate
                // failure.
                if (keyRetried || !api.isKeyCertError(error.code, error.message)) {
                    throw error
                }
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // Clearing the cached server key makes the next pass fetch it again.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                keyRetried = true
            }
        }
    }

    // ---- helpers ----

    private fun formatCookie(cookie: HttpCookie): String {
        return "${cookie.name}=${cookie.value}"
    }

    private fun structuredJsonFromAny(value: Any?): String {
        if (value is String) return structuredJsonFromString(value)
        return Json.encodeToString(structuredJsonElementFromAny(value))
    }

    fun structuredJsonFromString(value: String): String {
        val trimmed = value.trim()
        // Blank input becomes the JSON empty string literal.
        if (trimmed.isEmpty()) return "\"\""
        // Valid JSON is re-encoded compactly, for example " {\"a\": 1} " becomes {"a":1}. Anything
        // else is wrapped as a JSON string of the untrimmed input, so abc becomes "abc".
        val decoded = runCatching { Json.decodeFromString<JsonElement>(trimmed) }.getOrNull()
        return if (decoded != null) Json.encodeToString(decoded) else Json.encodeToString(JsonPrimitive(value))
    }

    private fun structuredJsonElementFromAny(value: Any?): JsonElement {
        // The custom serializer is tried first. If it fails, the value's toString is stored as a
        // JSON string, and a placeholder naming the type is the last resort.
        val result = runCatching {
            Json.encodeToJsonElement(PursuitJsonSerializer, PursuitJsonSerializer.safeAny(value))
        }.getOrNull()
        if (result != null) return result
        return runCatching {
            val raw = Json.encodeToString(value.toString())
            Json.parseToJsonElement(raw)
        }.getOrDefault(JsonPrimitive("[Unsupported ${value?.javaClass?.simpleName ?: "KotlinClass"}]"))
    }

    fun saveHCKUserFromJson(context: Context, json: String): Boolean {
        return try {
            val mapper = Gson()
            val mapType = object : TypeToken<Map<String, Any?>>() {}.type
            val data = mapper.fromJson<Map<String, Any?>>(json, mapType)
            // hckUser must already be a JSON string. An object value fails the cast and returns
            // false without saving.
            val hckUserJson = data["hckUser"] as? String ?: run {
                Log.e("ApiSrc", "hckUser 字段不存在")
                return false
            }
            // The session is initialised before the save.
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
