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
     * 解绑用户信息。
     *
     * 处理流程：
     * 1) 确保本地与服务器公钥可用，
     * 2) 组装请求并使用加密传输，
     * 3) 根据响应结构完成错误分发与密钥错误重试，
     * 4) 成功后解密响应数据并解析为字符串。
     */
    suspend fun mineUnbind(
        context: Context,
        params: Map<String, Any>? = null
    ): String {
        var attemptedKeyRefresh = false
        var showErrorAlertLocal = true
        Log.d("HTTP_POST_SRV_KEY", "url: /mine/unbind, data: $params")

        while (true) {
            // 1) 密钥准备
            var includeUserPubKey = attemptedKeyRefresh
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                val generated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!generated) Api.failKey("本地私钥未找到或解析失败")
                includeUserPubKey = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                val ok = Api.refreshUserMemberKey(context)
                if (!ok) Api.failKey("服务器 PEM 公钥未找到或解析失败")
                // 刷新服务器公钥后不再附带用户公钥
                includeUserPubKey = false
            }
            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val userPrivate = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            // Both keys are read again here because the steps above may have regenerated or
            // refreshed them.
            if (srvPublicKey == null || userPrivate == null) {
                val msg =
                    if (userPrivate == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败"
                Api.failKey(msg)
            }

            // 2) 组装请求数据
            val requestData = mutableMapOf<String, Any?>(
                "url" to "/mine/unbind",
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            // Caller params go in after url, time and token, so a caller key with the same name
            // replaces them.
            params?.let { requestData.putAll(it) }
            if (includeUserPubKey) {
                val userPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (userPublicKeyBase64.isNotEmpty()) {
                    requestData["user_pub_key"] = userPublicKeyBase64
                }
            }

            try {
                // 3) 构造请求体
                val bodyStr = Gson().toJson(requestData)
                val cipherBase64 = CryptUtil.encryptData(bodyStr, srvPublicKey)
                val did = DeviceUtil.getEncryptDeviceId(context)
                val finalBody = "v01" + did + cipherBase64
                Log.d("HTTP_POST_BODY", did)
                Log.d("HTTP_POST_BODY", cipherBase64)
                Log.d("HTTP_POST_BODY", finalBody)

                val url = "https://api.service.example/proxy/app/post/private"

                // 4) 发送请求
                val result_str = Api.postText(url, finalBody)
                Log.d("ApiRequest", "Response: $result_str")

                // 5) 解析响应并解密
                val listType = object : TypeToken<MyResponseBody<String>>() {}.type
                val responseBody = Gson().fromJson<MyResponseBody<String>>(result_str, listType)
                val code = responseBody.code
                val message = responseBody.message ?: ""
                // Only code 200 counts as success. A 200 response without data is still thrown as
                // an error.
                if (code != null && code == 200) {

                    val data_result_str = responseBody.data ?: throw Api.HttpException(code, message)

                    var raw = CryptUtil.decryptData(data_result_str, userPrivate)
                    Log.d("decryptData", raw)
                    // The decrypted payload is unwrapped only when the user public key was sent,
                    // so this check must match the one that added user_pub_key.
                    if (includeUserPubKey) {
                        raw = Api.unwrapMemberPayload(raw)
                    }
                    val myListType = object : TypeToken<String>() {}.type
                    val result: Any? = Gson().fromJson(raw, myListType)
                    return result as String
                }

                // A missing code is reported as -1.
                throw Api.HttpException(code ?: -1, message)
            } catch (e: Exception) {
                // Cancellation is rethrown before any handling, so a cancelled coroutine never
                // shows an alert or retries.
                if (e is CancellationException) throw e
                val level: Int
                val msg: String
                when (e) {
                    is Api.HttpException -> {
                        level = e.code
                        msg = e.message
                        when (level) {
                            // These codes clear the token and username and open login. The error
                            // is still rethrown below or retried on a key error.
                            400103, 502000, 400503, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> Unit
                            else -> {
                                // Key or certificate errors show no warning because they may be
                                // retried.
                                if (showErrorAlertLocal && !Api.isKeyCertError(level, msg)) {
                                    SystemUtil.showWarn(context, msg)
                                }
                            }
                        }
                    }
                    else -> {
                        // Decryption failures are mapped to 400500, which shows no alert, and then
                        // go through the same key-error retry check.
                        if (Api.isCryptoFailure(e)) {
                            level = 400500
                            msg = "数据解密失败"
                        } else {
                            level = -1
                            msg = if (isNetworkException(e)) "网络异常，请稍后重试" else (e.message ?: "未知错误")
                            if (showErrorAlertLocal) {
                                SystemUtil.alert(context, msg)
                            }
                        }
                    }
                }

                // After one key refresh has already been tried, any failure is rethrown, so the
                // loop runs at most twice.
                if (attemptedKeyRefresh) {
                    throw  Api.HttpException(level, msg)
                }
                if (!Api.isKeyCertError(level, msg)) {
                    throw Api.HttpException(level, msg)
                }

                // A key or certificate error on the first pass regenerates the user key pair and
                // clears the stored server key, then loops once more.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                attemptedKeyRefresh = true
            }
        }
    }


}
