package com.welvonix.app.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.entity.device.DeviceInfoEntity
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil
import java.util.concurrent.CancellationException

object ApiService {

    // Device-info request: posts the encrypted parameters and decodes the reply;
    // on a key/certificate error the key pair is regenerated and the request retried once.
    suspend fun devInfo(
        context: Context,
        params: Map<String, Any>? = null
    ): DeviceInfoEntity {
        val url = "/dev/device/info"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        var retried = false

        while (true) {
            // Starts true on the retry pass, since the key pair was just regenerated and its
            // public half must go with the request.
            var localKeyReady = retried

            // 1. 统一检查本地密钥
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                localKeyReady = true
            }

            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // After a server-key refresh, no user_pub_key is sent and the reply is not
                // unwrapped; this flag controls both.
                localKeyReady = false
            }

            // 2. 准备加密数据
            val publicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val privateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (publicKey == null || privateKey == null) {
                Api.failKey(if (privateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            val requestMap = mutableMapOf<String, Any?>()
            requestMap["url"] = url
            requestMap["time"] = System.currentTimeMillis()
            requestMap["token"] = CommonUtil.getToken()
            params?.forEach { (k, v) -> requestMap[k] = v }

            if (localKeyReady) {
                val localPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (localPublicKey.isNotEmpty()) {
                    requestMap["user_pub_key"] = localPublicKey
                }
            }

            try {
                try {
                    val plainJson = Gson().toJson(requestMap)
                    Log.d("httpPost", Gson().toJson(requestMap.filterKeys { it != "token" }))
                    val encryptedData = CryptUtil.encryptData(plainJson, publicKey)
                    val encryptedDeviceId = DeviceUtil.getEncryptDeviceId(context)
                    // The body is "v01", then the encrypted device id, then the encrypted JSON,
                    // with no separator.
                    val requestBody = "v01$encryptedDeviceId$encryptedData"

                    Log.d("HTTP_POST_BODY", encryptedDeviceId)
                    Log.d("HTTP_POST_BODY", encryptedData)
                    Log.d("HTTP_POST_BODY", requestBody)

                    val fullUrl = "https://uapi.example" + "/proxy/app/post/private"
                    val responseStr = Api.postText(fullUrl, requestBody)
                    Log.d("ApiRequest", "Response: $responseStr")

                    // 3. 解析响应数据
                    val bodyType = object : TypeToken<MyResponseBody<String>>() {}.type
                    val responseBody = Gson().fromJson<MyResponseBody<String>>(responseStr, bodyType)
                    if (responseBody.code == 200) {
                        // A 200 reply with null data still counts as a failure.
                        val dataStr = responseBody.data
                            ?: throw Api.HttpException(responseBody.code ?: -1, responseBody.message ?: "")

                        var decryptedData = CryptUtil.decryptData(dataStr, privateKey)
                        Log.d("decryptData", decryptedData)
                        if (localKeyReady) {
                            decryptedData = Api.unwrapMemberPayload(decryptedData)
                        }
                        return Gson().fromJson<Any?>(decryptedData, object : TypeToken<DeviceInfoEntity>() {}.type) as DeviceInfoEntity
                    } else {
                        throw Api.HttpException(responseBody.code ?: -1, responseBody.message ?: "")
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown as is, so the coroutine stops without an alert or
                    // an HttpException.
                    if (e is CancellationException) throw e

                    if (e is Api.HttpException) {
                        when (e.code) {
                            // These codes clear the session and open login, but the error is still
                            // thrown.
                            400103, 400503,
                            502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }

                            400500 -> {
                                // 数据解密失败，此处不提示
                            }

                            else -> {
                                if (!Api.isKeyCertError(e.code, e.message)) {
                                    SystemUtil.showWarn(context, e.message)
                                }
                            }
                        }
                        // Rethrown after the UI handling so the outer catch can decide on the
                        // retry.
                        throw Api.HttpException(e.code, e.message)
                    }

                    if (Api.isCryptoFailure(e)) {
                        // Crypto failures are mapped to 400500, which the handler above shows no
                        // message for.
                        throw Api.HttpException(400500, "数据解密失败")
                    }

                    val displayMsg = if (isNetworkException(e)) {
                        "网络异常，请稍后重试"
                    } else {
                        e.message ?: "未知错误"
                    }
                    SystemUtil.alert(context, displayMsg)
                    // Network and other unknown errors reach the caller as code -1, after the
                    // alert.
                    throw Api.HttpException(-1, displayMsg)
                }
            } catch (e: Api.HttpException) {
                // Only one retry: a second key/certificate error, or any other code, reaches the
                // caller.
                if (retried || !Api.isKeyCertError(e.code, e.message)) {
                    throw e
                }
                // Forces a new local pair and clears the cached server key, so the next pass
                // re-checks both keys before sending.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                retried = true
            }
        }
    }

}
