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
    suspend fun familyMemberAddAuth(context: Context): Boolean {
        val api = Api
        val url = "/mine/family/member/add/auth"
        Log.d("HTTP_POST_SRV_KEY", "url: $url, data: null")

        var regenerateTriedForCert = false
        // Loops at most twice: a second pass runs only after a key or certificate error has
        // rebuilt the user key pair, and any failure on that pass is thrown.
        while (true) {
            // 每次进入请求前都确保“私钥存在 + 服务器公钥存在”
            var userKeyRegenerated = regenerateTriedForCert
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                userKeyRegenerated = KeyStoreUtil.generateKeyPair("hck_rsa_user_key")
                if (!userKeyRegenerated) api.failKey("本地私钥未找到或解析失败")
            }

            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!api.refreshUserMemberKey(context)) {
                    api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // Once the server key has been fetched through refreshUserMemberKey, the request
                // omits user_pub_key and the reply is not unwrapped.
                userKeyRegenerated = false
            }

            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")

            if (srvPublicKey == null || localPrivateKey == null) {
                api.failKey(if (localPrivateKey == null) "本地私钥未找到或解析失败" else "服务器 PEM 公钥未找到或解析失败")
            }

            val data: MutableMap<String, Any?> = mutableMapOf(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken(),
            )

            // Must stay in step with the unwrapMemberPayload check below: both depend on the same
            // flag.
            if (userKeyRegenerated) {
                val userPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (userPublicKeyBase64.isNotEmpty()) {
                    data["user_pub_key"] = userPublicKeyBase64
                }
            }

            try {
                val json = Gson().toJson(data)
                val encryptData = CryptUtil.encryptData(json, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // The body is "v01", then the encrypted device id, then the encrypted payload,
                // joined with no separator.
                val requestParam = "v01" + encryptDeviceId + encryptData
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encryptData)
                Log.d("HTTP_POST_BODY", requestParam)

                val proxyBaseUrl = "https://api.app.example"
                val postUrl = proxyBaseUrl + "/proxy/app/post/private"
                val response = api.postText(postUrl, requestParam)
                Log.d("ApiRequest", "Response: $response")

                val type = object : TypeToken<MyResponseBody<String>>() {}.type
                val responseBody: MyResponseBody<String> = Gson().fromJson(response, type)

                val code = responseBody.code
                // A missing code is reported as -1.
                if (code == null || code != 200) {
                    throw Api.HttpException(code ?: -1, responseBody.message ?: "")
                }

                val encryptedData = responseBody.data ?: throw Api.HttpException(code, responseBody.message ?: "")
                var decryptedData = CryptUtil.decryptData(encryptedData, localPrivateKey)
                Log.d("decryptData", decryptedData)

                if (userKeyRegenerated) {
                    decryptedData = api.unwrapMemberPayload(decryptedData)
                }

                return Gson().fromJson<Any?>(decryptedData, object : TypeToken<Boolean>() {}.type) as Boolean
            } catch (e: Exception) {
                // 协程取消异常不应该被捕获处理，必须重新抛出
                if (e is CancellationException) {
                    // Rethrown so that a cancelled coroutine does not show an alert or trigger a
                    // key rebuild.
                    throw e
                }

                val mapped = when (e) {
                    is Api.HttpException -> {
                        when (e.code) {
                            // These codes clear the stored token and username and send the user to
                            // login.
                            400103,
                            400503,
                            502000,
                            502006,
                            502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {
                                // do nothing
                            }
                            else -> {
                                // Key or certificate errors show no warning, since they may be
                                // retried.
                                val isKeyCertError = api.isKeyCertError(e.code, e.message)
                                if (!isKeyCertError) SystemUtil.showWarn(context, e.message)
                            }
                        }
                        Api.HttpException(e.code, e.message)
                    }
                    else -> {
                        if (api.isCryptoFailure(e)) {
                            // Decryption failures map to 400500, which shows nothing here and is
                            // then checked as a possible key error.
                            Api.HttpException(400500, "数据解密失败")
                        } else {
                            val errorMsg = when {
                                isNetworkException(e) -> "网络异常，请稍后重试"
                                else -> e.message ?: "未知错误"
                            }
                            SystemUtil.alert(context, errorMsg)
                            Api.HttpException(-1, errorMsg)
                        }
                    }
                }

                // 仅允许重试一次
                if (regenerateTriedForCert) {
                    throw mapped
                }

                val isKeyCertError = api.isKeyCertError(mapped.code, mapped.message)
                if (!isKeyCertError) throw mapped

                // 证书/密钥相关错误：重建用户密钥
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                // Clearing the stored server key makes the next pass fetch it again.
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                regenerateTriedForCert = true
            }
        }
    }
}
