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
import java.util.concurrent.CancellationException

object ApiService {
    /**
     * 下线设备（加密请求）
     *
     * 对应后端接口：/dev/device/remove
     */
    suspend fun devRemove(
        context: Context,
        params: Map<String, Any>
    ): String {
        val url = "/dev/device/remove"
        val showAlert = true
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: $params")
        var autoRebuilt = false
        while (true) {
            // The user's public key is sent only for a freshly built key pair
            // that the server key refresh has not already registered.
            var includeUserPubKey = autoRebuilt
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    Api.failKey("本地私钥未找到或解析失败")
                }
                includeUserPubKey = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!Api.refreshUserMemberKey(context)) {
                    Api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // The refresh has just registered the current keys, so the user public key is not
                // sent again.
                includeUserPubKey = false
            }
            val serverKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val userPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (serverKey == null || userPrivateKey == null) {
                Api.failKey(
                    if (userPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }
            val request = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Caller params go in after url, time and token, so a same-named param replaces those
            // values.
            request.putAll(params)
            if (includeUserPubKey) {
                val publicKey = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (publicKey.isNotEmpty()) {
                    request["user_pub_key"] = publicKey
                }
            }
            try {
                val requestDataJson = Gson().toJson(request)
                val encryptedData = CryptUtil.encryptData(requestDataJson, serverKey)
                val deviceId = DeviceUtil.getEncryptDeviceId(context)
                // Layout is "v01", then the encrypted device id, then the ciphertext, joined with
                // no separator.
                val body = "v01" + deviceId + encryptedData
                Log.d("HTTP_POST_BODY", deviceId)
                Log.d("HTTP_POST_BODY", encryptedData)
                Log.d("HTTP_POST_BODY", body)
                val endpoint = "https://uapi.service.example" + "/proxy/app/post/private"
                val responseText = Api.postText(endpoint, body)
                Log.d("ApiRequest", "Response: $responseText")
                val responseBody: MyResponseBody<String> =
                    Gson().fromJson(responseText, object : TypeToken<MyResponseBody<String>>() {}.type)
                val code = responseBody.code
                if (code == null || code != 200) {
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }
                // A 200 response with no data still fails.
                val encryptedPayload = responseBody.data ?: throw Api.HttpException(code, responseBody.message ?: "")
                var plainText = CryptUtil.decryptData(encryptedPayload, userPrivateKey)
                Log.d("decryptData", plainText)
                // A response to a request carrying user_pub_key comes back wrapped and must be
                // unwrapped before parsing.
                if (includeUserPubKey) {
                    plainText = Api.unwrapMemberPayload(plainText)
                }
                // The decrypted text is a JSON string literal, which is decoded to its raw value.
                return Gson().fromJson<Any>(plainText, object : TypeToken<String>() {}.type) as String
            } catch (error: Exception) {
                // Cancellation is rethrown untouched so coroutine cancellation never shows an
                // alert or triggers a key rebuild.
                if (error is CancellationException) {
                    throw error
                }
                val httpError = when (error) {
                    is Api.HttpException -> {
                        when (error.code) {
                            // These codes end the session: the stored token and username are
                            // cleared and login opens, with no warning shown.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> Unit
                            else -> if (showAlert && !Api.isKeyCertError(error.code, error.message)) {
                                SystemUtil.showWarn(context, error.message)
                            }
                        }
                        Api.HttpException(error.code, error.message)
                    }
                    else -> {
                        if (Api.isCryptoFailure(error)) {
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val message = if (isNetworkException(error)) {
                                "网络异常，请稍后重试"
                            } else {
                                error.message ?: "未知错误"
                            }
                            if (showAlert) {
                                SystemUtil.alert(context, message)
                            }
                            Api.HttpException(-1, message)
                        }
                    }
                }
                // Only the first key or certificate error per call triggers a rebuild: a fresh
                // user key pair is forced and the cached server key is dropped, so the next pass
                // refreshes it. A second such error is thrown.
                if (!autoRebuilt && Api.isKeyCertError(httpError.code, httpError.message)) {
                    KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                    KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                    autoRebuilt = true
                    continue
                }
                throw httpError
            }
        }
    }
}
