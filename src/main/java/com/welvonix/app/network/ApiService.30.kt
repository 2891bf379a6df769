package com.welvonix.app.network

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvonix.app.entity.MyResponseBody
import com.welvonix.app.network.Api.HttpException
import com.welvonix.app.router.Router
import com.welvonix.app.utils.CommonUtil
import com.welvonix.app.utils.CryptUtil
import com.welvonix.app.utils.DeviceUtil
import com.welvonix.app.utils.KeyStoreUtil
import com.welvonix.app.utils.SystemUtil

import java.util.concurrent.CancellationException

object ApiService {

    suspend fun wineDelete(context: Context, params: Map<String, Any?>): String {
        // 1. URL
        val url = "/dev/wine/delete"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")

        // 出错时是否提示
        val showAlert = true

        // 2. 重试标记
        var hasRetried = false

        // Runs at most two passes: a second pass happens only after a key or certificate error on
        // the first one, with fresh keys.
        while (true) {
            // 重试时附带用户公钥
            var isMember = hasRetried

            // 获取本地私钥（用于解密响应）
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                // A new key pair is unknown to the server, so this pass sends its public key.
                isMember = true
            }

            // 服务端 PEM 公钥
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // Refreshing the server key clears the flag even if set above, so no user public
                // key is sent and the reply is not unwrapped.
                isMember = false
            }

            // 重新获取公私钥
            val serveKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            // Re-read after any regeneration or refresh above, so both keys come from the current
            // store.
            val userPrivateKeyFinal = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (serveKey == null || userPrivateKeyFinal == null) {
                val msg = if (userPrivateKeyFinal == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                Api.failKey(msg)
            }

            // 3. 构建请求数据
            val requestData = mutableMapOf<String, Any?>()
            // Caller params are merged after these, so a params key named url, time or token
            // replaces these values.
            requestData["url"] = url
            requestData["time"] = System.currentTimeMillis()
            requestData["token"] = CommonUtil.getToken()

            // 合并数据
            params.forEach { (key, value) ->
                requestData[key] = value
            }

            // 添加用户公钥（如果是会员接口）
            if (isMember) {
                val userPublicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (userPublicKey.isNotEmpty()) {
                    requestData["user_pub_key"] = userPublicKey
                }
            }

            try {
                // 4. JSON序列化
                val gson = Gson()
                val jsonData = gson.toJson(requestData)

                // 5. RSA加密
                val encryptedData = CryptUtil.encryptData(jsonData, serveKey)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)

                // The body is "v01", then the device id, then the ciphertext, joined with no
                // separator.
                val finalData = "v01$deviceId$encryptedData"
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", finalData)

                // 6. 发送请求
                val apiUrl = "https://uapi.vendor.example" + "/proxy/app/post/private"
                val responseText = Api.postText(apiUrl, finalData)

                Log.d("ApiRequest", "Response: $responseText")

                // 7. 解析响应
                val responseBody = Gson().fromJson<MyResponseBody<String>>(
                    responseText,
                    object : TypeToken<MyResponseBody<String>>() {}.type
                )

                // 8. 处理响应
                if (responseBody.code != 200) {
                    throw HttpException(
                        responseBody.code ?: -1,
                        responseBody.message ?: ""
                    )
                }

                // A 200 reply with no data is still treated as an error.
                val encryptedResponse = responseBody.data
                    ?: throw HttpException(
                        responseBody.code ?: -1,
                        responseBody.message ?: ""
                    )

                // 9. 解密数据
                val decodeData = CryptUtil.decryptData(encryptedResponse, userPrivateKeyFinal)

                Log.d("decryptData", decodeData)

                // 10. 解包数据
                val finalResult = if (isMember) {
                    // Unwrapping must match the isMember choice made for the request in this same
                    // pass.
                    Api.unwrapMemberPayload(decodeData)
                } else {
                    decodeData
                }

                // 11. 反序列化
                return Gson().fromJson<String>(
                    finalResult,
                    object : TypeToken<String>() {}.type
                ) as String
            } catch (error: Exception) {
                try {
                    // Rethrown from here, cancellation is not an HttpException, so it leaves the
                    // function without an alert or retry.
                    if (error is CancellationException) {
                        throw error
                    }

                    if (error is HttpException) {
                        when (error.code) {
                            // These codes drop the session and go to login without an alert.
                            400103, 400503, 502000, 502006, 502012 -> {
                                // 登录失效
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {
                            }
                            else -> {
                                // Key and certificate errors are not shown, since the retry below
                                // may recover.
                                if (showAlert && !Api.isKeyCertError(error.code, error.message)) {
                                    SystemUtil.showWarn(context, error.message, 0L)
                                }
                            }
                        }
                        // Rethrown as HttpException so the catch below can decide on a retry.
                        throw HttpException(error.code, error.message)
                    }

                    if (Api.isCryptoFailure(error)) {
                        // Crypto failures become 400500 and also go through the retry check.
                        throw HttpException(400500, "数据解密失败")
                    }

                    // 非业务错误：统一提示
                    val message = if (error.isNetworkException()) {
                        "网络异常，请稍后重试"
                    } else {
                        error.message ?: "未知错误"
                    }

                    if (showAlert) {
                        SystemUtil.alert(context, message)
                    }

                    throw HttpException(-1, message)
                } catch (httpError: HttpException) {
                    // 处理密钥损坏情况（仅重试一次）
                    if (hasRetried || !Api.isKeyCertError(httpError.code, httpError.message)) {
                        throw httpError
                    }
                    // Forces a new user key pair and drops the cached server key, so the next pass
                    // fetches the server key again.
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    hasRetried = true
                }
            }
        }
    }
}
