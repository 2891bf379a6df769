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

import java.lang.reflect.Type
import java.util.concurrent.CancellationException

// Device-binding request: sends an encrypted payload to the server and retries once after regenerating keys.
object ApiService {

    @Throws(Api.HttpException::class)
    suspend fun devBind(context: Context?, params: Map<String, Any>?, showErrorToast: Boolean = true): String {
        // Stays true across the retry, so the retried request also carries user_pub_key.
        var triggeredUploadKey = false
        var retried = false
        Log.d("HTTP_POST_SRV_KEY", "url: /dev/device/bind, data: $params")

        while (true) {
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                triggeredUploadKey = true
            }

            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                // 本地缓存缺失：从服务器刷新公钥
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
            }

            // Read again after any generate or refresh, because either step can still leave a key
            // missing.
            val serverKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (serverKey == null || userPrivateKey == null) {
                Api.failKey(if (userPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            val payload = mutableMapOf<String, Any>(
                "url" to "/dev/device/bind",
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.token,
            )
            // Caller params are added last, so a key named url, time or token replaces the
            // default.
            if (params != null) {
                payload.putAll(params)
            }

            if (triggeredUploadKey) {
                val pub = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (pub.isNotEmpty()) {
                    payload["user_pub_key"] = pub
                }
            }

            try {
                val jsonD01 = Gson().toJson(payload)
                val encryptData = CryptUtil.encryptData(jsonD01, serverKey)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // Body is "v01", then the encrypted device id, then the encrypted payload, with no
                // separators.
                val body = "v" + "01" + deviceId + encryptData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", body)

                val responseBody = Api.postText("https://api.sample-backend.example/proxy/app/post/private", body)
                Log.d("ApiRequest", "Response: $responseBody")

                val type: Type = object : TypeToken<MyResponseBody<String>>() {}.type
                val text: MyResponseBody<String> = Gson().fromJson(responseBody, type)
                val status: Int? = text.code
                val data: String? = text.data
                if (status == 200 && data != null) {
                    val plainText = CryptUtil.decryptData(data, userPrivateKey)
                    Log.d("decryptData", plainText)
                    // Unwrap only when this attempt sent user_pub_key; otherwise use the decrypted
                    // text directly.
                    val normalized = if (triggeredUploadKey) Api.unwrapMemberPayload(plainText) else plainText

                    // The decrypted text is parsed as JSON, so it must be a JSON string literal,
                    // quotes included.
                    return Gson().fromJson<String>(normalized, object : TypeToken<String>() {}.type) as String
                } else {
                    throw Api.HttpException(status ?: -1, text.message ?: "")
                }
            } catch (error: Exception) {
                // Rethrow coroutine cancellation as is, so it never becomes an HttpException or
                // shows a toast.
                if (error is CancellationException) {
                    throw error
                }

                val httpError = when (error) {
                    is Api.HttpException -> {
                        when (error.code) {
                            // These codes end the session: clear token and username, open login,
                            // then still throw.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }

                            // 400500, also used for decryption failures below, shows no toast.
                            400500 -> Unit
                            else -> {
                                if (showErrorToast) {
                                    // Key or cert errors get no toast, since they may be retried
                                    // once.
                                    if (!Api.isKeyCertError(error.code, error.message)) {
                                        SystemUtil.showWarn(context, error.message)
                                    }
                                }
                            }
                        }
                        Api.HttpException(error.code, error.message ?: "")
                    }

                    else -> {
                        if (Api.isCryptoFailure(error)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val message = if (isNetworkException(error)) "网络异常，请稍后重试" else error.message
                                ?: "未知错误"
                            if (showErrorToast) {
                                SystemUtil.alert(context, message)
                            }
                            Api.HttpException(-1, message)
                        }
                    }
                }

                // Only one retry: force a new key pair and drop the cached server public key. The
                // next pass then refetches that key and uploads the new public key. A second key
                // or cert error is thrown.
                if (!retried && Api.isKeyCertError(httpError.code, httpError.message)) {
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    triggeredUploadKey = true
                    retried = true
                } else {
                    throw httpError
                }
            }
        }
    }

}
