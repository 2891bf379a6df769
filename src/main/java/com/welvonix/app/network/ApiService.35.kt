package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.DeviceIssueEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {
    // Device-issue request: key checks, encrypted posting, response parsing and a single
    // retry after a key-certificate error.
    suspend fun devIssue(context: Context, params: Map<String, Any?>): DeviceIssueEntity {
        val url = "/dev/device/issue"
        val showError = true
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        var retriedAfterKeyCertError = false

        while (true) {
            // After a key-certificate error the certificate is always refreshed, even if the local
            // private key is still present.
            val refreshCert = retriedAfterKeyCertError ||
                KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") == null

            if (refreshCert || KeyStoreUtil.getSrvPublicKeyFromPublic() == null) {
                if (!Api.ensureDeviceCert(context, refreshCert)) {
                    Api.failKey(
                        if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_key") != null) {
                            "服务器 PEM 公钥未找到或解析失败"
                        } else {
                            "本地私钥未找到或解析失败"
                        }
                    )
                }
            }

            val publicKey = KeyStoreUtil.getSrvPublicKeyFromPublic()
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_key")
            // Keys are read again here because the refresh above may have replaced them.
            if (publicKey == null || privateKey == null) {
                Api.failKey(
                    if (privateKey == null) {
                        "本地私钥未找到或解析失败"
                    } else {
                        "服务器 PEM 公钥未找到或解析失败"
                    }
                )
            }

            val requestBody = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Added after the defaults, so caller entries named url, time or token replace them.
            requestBody.putAll(params)

            // The only normal exit is the return on code 200. Every failure becomes an
            // Api.HttpException held in error.
            val error = try {
                val paramJson = Gson().toJson(requestBody)

                val encryptedData = CryptUtil.encryptData(paramJson, publicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // The body is "v01", then the encrypted device id, then the encrypted payload,
                // with no separator.
                val httpBody = "v01${encryptDeviceId}${encryptedData}"
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", httpBody)

                val responseText = Api.postText(
                    "https://api.example" + "/proxy/app/post/public",
                    httpBody
                )
                Log.d("ApiRequest", "Response: $responseText")

                val body = Gson().fromJson<MyResponseBody>(
                    responseText,
                    object : TypeToken<MyResponseBody>() {}.type
                )
                val responseCode = body.code
                if (responseCode == 200) {
                    // Code 200 with null data is treated as an error carrying code 200.
                    val dataAsString = body.data as String?
                        ?: throw Api.HttpException(responseCode, body.message ?: "")
                    val jsonString = CryptUtil.decryptData(dataAsString, privateKey)
                    Log.d("decryptData", jsonString)
                    return Gson().fromJson<Any>(
                        jsonString,
                        object : TypeToken<DeviceIssueEntity>() {}.type
                    ) as DeviceIssueEntity
                } else {
                    // A response with no code is reported as -1.
                    throw Api.HttpException(responseCode ?: -1, body.message ?: "")
                }
            } catch (e: Exception) {
                // Rethrown unchanged so coroutine cancellation is not turned into an HttpException
                // or shown to the user.
                if (e is CancellationException) {
                    throw e
                }

                when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // These codes clear the token and username and open login, but the
                            // error is still thrown afterwards.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }

                            // 400500 shows nothing. Decryption failures below use this code too,
                            // so they are silent.
                            400500 -> { /* no-op */ }

                            else -> {
                                // Key-certificate errors show no warning because they may be
                                // retried.
                                if (showError && !Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        Api.HttpException(e.code, e.message)
                    }

                    else -> {
                        if (Api.isCryptoFailure(e)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val message = if (isNetworkException(e)) "网络异常，请稍后重试" else e.message ?: "未知错误"
                            if (showError) {
                                SystemUtil.alert(context, message)
                            }
                            Api.HttpException(-1, message)
                        }
                    }
                }
            }

            // Retries only once. A second key-certificate error is thrown.
            if (!retriedAfterKeyCertError && Api.isKeyCertError(error.code, error.message)) {
                retriedAfterKeyCertError = true
                continue
            }

            throw error
        }
    }
}
