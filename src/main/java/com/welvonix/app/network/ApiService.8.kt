package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.auth.LoginEntity
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    /**
     * 微信登录接口（/auth/login/wx/app）
     */
    suspend fun loginWechat(context: Context, params: Map<String, Any>): LoginEntity {
        val url = "/auth/login/wx/app"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        val showError = true
        val unwrapMember = false
        var forceCertResync = false
        var forceGenerateUserKey = false
        var retried = false

        // Runs at most twice: `retried` allows only one extra pass after a key/cert error.
        while (true) {
            // The user key is regenerated when it is missing, or forcibly after a response could
            // not be decrypted with it.
            if ((forceGenerateUserKey || KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) &&
                !KeyStoreUtil.generateKeyPair("hck_rsa_user_key", forceGenerateUserKey)
            ) {
                Api.failKey("本地私钥未找到或解析失败")
            }

            val missingLocalKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null
            if (forceCertResync || missingLocalKey || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                // A missing local device key also forces a cert resync, not just a missing server
                // public key.
                val certPrepared = Api.ensureDeviceCert(context, forceCertResync || missingLocalKey)
                if (!certPrepared) {
                    Api.failKey(
                        if (missingLocalKey) {
                            "本地私钥未找到或解析失败"
                        } else {
                            "服务器 PEM 公钥未找到或解析失败"
                        }
                    )
                }
            }

            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || localPrivateKey == null) {
                Api.failKey(
                    if (localPrivateKey == null) {
                        "本地私钥未找到或解析失败"
                    } else {
                        "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            val dataMap = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Caller params go in after `url`, `time` and `token`, so a caller key with the same
            // name replaces them.
            dataMap.putAll(params)

            val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
            if (localPublicKeyBase64.isEmpty()) {
                Api.failKey("本地私钥未找到或解析失败")
            }
            // Set after the params so a caller cannot replace it; the response is decrypted with
            // the matching private key.
            dataMap["user_pub_key"] = localPublicKeyBase64

            try {
                return try {
                    val raw = Gson().toJson(dataMap)

                    val encrypted = CryptUtil.encryptData(raw, srvPublicKey)
                    val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // Wire format is "v01", then the encrypted device id, then the payload, joined
                    // with no separator.
                    val body = "v01$encryptDeviceId$encrypted"
                    Log.d("HTTP_POST_BODY", encryptDeviceId)
                    Log.d("HTTP_POST_BODY", encrypted)
                    Log.d("HTTP_POST_BODY", body)

                    val fullUrl = "https://api.service.example/proxy/app/post/login"
                    val responseText = Api.postText(fullUrl, body)
                    Log.d("ApiRequest", "Response: $responseText")

                    val response = Gson().fromJson<MyResponseBody>(responseText, object : TypeToken<MyResponseBody>() {}.type)
                    val code = response.code

                    if (code != null && code == 200) {
                        // A 200 response with no data is thrown as an error carrying code 200.
                        val encryptedData = response.data as String?
                            ?: throw HttpException(code, response.message ?: "")
                        var decrypted = CryptUtil.decryptData(encryptedData, localPrivateKey)
                        Log.d("decryptData", decrypted)
                        if (unwrapMember) {
                            decrypted = Api.unwrapMemberPayload(decrypted)
                        }
                        Gson().fromJson<Any>(decrypted, object : TypeToken<LoginEntity>() {}.type) as LoginEntity
                    } else {
                        throw HttpException(code ?: -1, response.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown as-is so it never becomes an HttpException, an
                    // alert or a retry.
                    if (e is CancellationException) {
                        throw e
                    }
                    if (e is HttpException) {
                        when (e.code) {
                            // These codes clear the session and open login, but the error is still
                            // thrown.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> {
                                // Key/cert errors show no warning because the outer retry may
                                // still succeed.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        throw HttpException(e.code, e.message)
                    }
                    if (Api.isCryptoFailure(e)) {
                        // Any crypto failure becomes code 400500, which the inner handler passes
                        // over silently.
                        throw HttpException(400500, "数据解密失败")
                    }
                    val fallback = if (e.isNetworkException()) "网络异常，请稍后重试" else e.message ?: "未知错误"
                    if (showError) {
                        SystemUtil.alert(context, fallback)
                    }
                    throw HttpException(-1, fallback)
                }
            } catch (e: HttpException) {
                // One retry for key/cert errors: regenerate the user key after a decrypt failure, otherwise resync the device cert
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // This string must match the message thrown for crypto failures below, or decrypt
                // errors will resync the cert instead of regenerating the user key.
                if (e.message == "数据解密失败") {
                    forceGenerateUserKey = true
                } else {
                    forceCertResync = true
                }
                retried = true
            }
        }
    }

}
