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

object ApiService {

    /**
     * 退出登录   /mine/account/logout
     * 使用服务器公钥加密请求、本地私钥解密响应；密钥证书错误时重新生成密钥并重试一次
     */
    suspend fun logout(context: Context): String {
        val api = Api
        val url = "/mine/account/logout"
        val showAlert = false
        Log.d("HTTP_POST_SRV_KEY", "url: /mine/account/logout, data: null")
        var retried = false
        while (true) {
            // 是否在请求中附带本地公钥，并对响应做会员包装解包
            var wrapMember = retried
            if (KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key") == null) {
                if (!KeyStoreUtil.generateKeyPair("hck_rsa_user_key")) {
                    api.failKey("本地私钥未找到或解析失败")
                }
                wrapMember = true
            }
            if (KeyStoreUtil.getSrvPublicKeyFromPrivate() == null) {
                if (!api.refreshUserMemberKey(context)) {
                    api.failKey("服务器 PEM 公钥未找到或解析失败")
                }
                // A refreshed server key clears the flag, even when a local key was just generated
                // above.
                wrapMember = false
            }

            val srvPublicKey = KeyStoreUtil.getSrvPublicKeyFromPrivate()
            val localPrivateKey = KeyStoreUtil.getLocalPrivateKey("hck_rsa_user_key")
            if (srvPublicKey == null || localPrivateKey == null) {
                api.failKey(
                    if (localPrivateKey == null) "本地私钥未找到或解析失败"
                    else "服务器 PEM 公钥未找到或解析失败"
                )
            }

            val map = mutableMapOf<String, Any?>(
                "url" to url,
                "time" to System.currentTimeMillis(),
                "token" to CommonUtil.getToken()
            )
            if (wrapMember) {
                val localPublicKeyBase64 = KeyStoreUtil.getLocalPublicKeyBase64("hck_rsa_user_key")
                if (localPublicKeyBase64.isNotEmpty()) {
                    map["user_pub_key"] = localPublicKeyBase64
                }
            }

            try {
                val json = Gson().toJson(map)
                val encrypted = CryptUtil.encryptData(json, srvPublicKey)
                val encryptDeviceId = DeviceUtil.getEncryptDeviceId(context)
                // The body is "v01", then the encrypted device id, then the encrypted payload,
                // joined with no separator.
                val requestBody = "v01" + encryptDeviceId + encrypted
                Log.d("HTTP_POST_BODY", encryptDeviceId)
                Log.d("HTTP_POST_BODY", encrypted)
                Log.d("HTTP_POST_BODY", requestBody)
                val response = api.postText("https://api.backend.example" + "/proxy/app/post/private", requestBody)

                Log.d("ApiRequest", "Response: $response")
                val type: Type = object : TypeToken<MyResponseBody<String>>() {}.type
                val body = Gson().fromJson<MyResponseBody<String>>(response, type)
                val code = body.code
                if (code != null && code == 200) {
                    // A 200 with no data is still an error and goes through the same handling as
                    // other codes.
                    val data = body.data ?: throw Api.HttpException(code, body.message ?: "")
                    var decrypted = CryptUtil.decryptData(data, localPrivateKey)
                    Log.d("decryptData", decrypted)
                    if (wrapMember) {
                        decrypted = api.unwrapMemberPayload(decrypted)
                    }
                    // The decrypted text must be a JSON string literal, since it is parsed as a
                    // String.
                    return Gson().fromJson<Any>(decrypted, object : TypeToken<String>() {}.type) as String
                }
                throw Api.HttpException(code ?: -1, body.message ?: "")
            } catch (e: Exception) {
                val error: Api.HttpException = when {
                    // Cancellation is rethrown as is, so it is never turned into an HttpException
                    // or retried.
                    e is CancellationException -> throw e
                    e is Api.HttpException -> {
                        when (e.code) {
                            // These codes end the session: the token and username are cleared and
                            // the login screen is opened.
                            400103, 400503, 502000, 502006, 502012 -> {
                                CommonUtil.clearToken()
                                CommonUtil.clearUsername()
                                Router.getInstance().navigateToLogin(context)
                            }
                            400500 -> {}
                            else -> if (showAlert && !api.isKeyCertError(e.code, e.message)) {
                                SystemUtil.showWarn(context, e.message)
                            }
                        }
                        Api.HttpException(e.code, e.message)
                    }
                    api.isCryptoFailure(e) -> Api.HttpException(400500, "数据解密失败")
                    else -> {
                        val message = if (e.isNetworkException()) {
                            "网络异常，请稍后重试"
                        } else {
                            e.message ?: "未知错误"
                        }
                        if (showAlert) {
                            SystemUtil.alert(context, message)
                        }
                        Api.HttpException(-1, message)
                    }
                }
                // Only one retry: a key or certificate error on the first pass rebuilds the keys
                // and loops, and any error on the second pass is thrown.
                if (retried || !api.isKeyCertError(error.code, error.message)) {
                    throw error
                }
                // The local key pair is regenerated and the cached server key is cleared, so the
                // next pass refreshes the server key and sends the new local public key.
                KeyStoreUtil.generateKeyPair("hck_rsa_user_key", true)
                KeyStoreUtil.clearSrvPublicKeyLocalFromPrivate()
                retried = true
            }
        }
    }

}
